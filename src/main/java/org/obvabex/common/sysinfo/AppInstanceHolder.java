/*
 * Keeps what identifies this installation in its own preferences: the install referrer and
 * campaign id saved from the Play install broadcast, and a client id made once from a random UUID
 * on first request and reused from then on. The referrer is null until one is saved.
 */
package org.obvabex.common.sysinfo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AppInstanceHolder {

  private static final String PREFS_NAME = "app_instance";
  private static final String KEY_REFERRER = "referrer";
  private static final String KEY_CAMPAIGN_ID = "campaign_id";
  private static final String KEY_CLIENT_ID = "client_id";

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static String getReferrer(Context ctx) {
    return prefs(ctx).getString(KEY_REFERRER, null);
  }

  public static void saveReferrer(Context ctx, String referrer) {
    prefs(ctx).edit().putString(KEY_REFERRER, referrer).apply();
  }

  public static void saveCampaignId(Context ctx, String campaignId) {
    prefs(ctx).edit().putString(KEY_CAMPAIGN_ID, campaignId).apply();
  }

  public static synchronized String getClientId(Context ctx) {
    SharedPreferences sp = prefs(ctx);
    String clientId = sp.getString(KEY_CLIENT_ID, null);
    if (clientId == null) {
      clientId = UUID.randomUUID().toString().replace("-", "");
      sp.edit().putString(KEY_CLIENT_ID, clientId).commit();
    }
    return clientId;
  }

}
