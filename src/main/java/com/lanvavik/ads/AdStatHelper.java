/*
 * Logs a click for a native ad by choosing one of two caller-supplied report codes: one for
 * Facebook native ads, the other for AdMob native ads. Null ads and other networks log nothing.
 * isConfigured is true only when placementId holds a non-empty value.
 */
package com.lanvavik.ads;

import android.text.TextUtils;

import com.pribetix.stark.nativeads.AdNetwork;
import com.pribetix.stark.nativeads.NativeAd2;
import com.lanvavik.report.ReportClient;

public final class AdStatHelper {
  private static String placementId;

  public static boolean isConfigured() {
    return !TextUtils.isEmpty(placementId);
  }

  public static void reportClick(NativeAd2 nativeAd,
      int facebookCode, int admobCode) {
    if (nativeAd != null) {
      AdNetwork adNetwork = nativeAd.getAdNetwork();
      if (adNetwork == AdNetwork.FACEBOOK_NATIVE) {
        ReportClient.log(facebookCode);
      } else if (adNetwork == AdNetwork.ADMOB_NATIVE) {
        ReportClient.log(admobCode);
      }
    }
  }
}
