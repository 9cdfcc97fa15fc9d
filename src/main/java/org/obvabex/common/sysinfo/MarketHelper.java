/*
 * Opens a package's page in the Play Store app, or in a browser when the store app can't take it.
 */
package org.obvabex.common.sysinfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class MarketHelper {

  public static void openStorePage(Context ctx, String packageName) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    intent.setPackage("com.android.vending");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      ctx.startActivity(intent);
    } catch (Exception e) {
      Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
      web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        ctx.startActivity(web);
      } catch (Exception ignored) {
      }
    }
  }

}
