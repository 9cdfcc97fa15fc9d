/*
 * Handles an incoming broadcast by logging the intent and every extra, then storing its "referrer"
 * string the first time one arrives. A first referrer starting with "id" or "utm_" is split into
 * key/value pairs, one value is stored as the campaign id, and a ReportTask is run against the URL
 * from GlobalConfig. A referrer is stored only when none is stored yet, so a later broadcast only
 * logs and changes nothing.
 */
package com.zenrelia.freeswipe.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import com.zenrelia.freeswipe.base.GlobalConfig;
import org.stats.report.ReportConfig;
import org.stats.report.ReportTask;
import org.obvabex.common.sysinfo.AppInstanceHolder;

/**
 * Google Play BroadcastReceiver.
 */
public class PlayReceiver extends BroadcastReceiver {

    private static final String TAG = "PlayReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        Log.i(TAG, intent.toString());
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The logging loop reads from a clone of the extras, not from the Bundle held by the
            // intent.
            bundle = (Bundle) bundle.clone();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value != null) {
                    Log.i(TAG, key + " -> " + value);
                } else {
                    Log.i(TAG, key + " -> null");
                }
            }
        }
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            // From here on the application context is passed to the store, GlobalConfig and the
            // report task.
            context = context.getApplicationContext();
            String oldRef = AppInstanceHolder.getReferrer(context);
            // Only the first referrer is kept; once one is stored, later referrers are logged as
            // "Registered." and ignored.
            if (!TextUtils.isEmpty(oldRef)) {
                Log.e(TAG, "Registered.");
            } else {
                AppInstanceHolder.saveReferrer(context, referrer);
                // Parse referrer
                if (referrer.startsWith("id")) {
                    // Example: "id=42&src=x" parses to {id=42, src=x}, so "42" is stored as the
                    // campaign id. A referrer such as "idfa=7" also takes this branch, and
                    // params.get("id") then returns null.
                    HashMap<String, String> params = parseParams(referrer);
                    try {
                        // Any exception from storing the campaign id is swallowed, so the report
                        // below is still sent.
                        AppInstanceHolder.saveCampaignId(context, params.get("id"));
                    } catch (Exception e) {
                        // No-op.
                    }
                    ReportConfig config = new ReportConfig(context, 210);
                    new ReportTask(context, GlobalConfig.getInstance(context).getRtUrl(), config).execute();
                } else if (referrer.startsWith("utm_")) {
                    // Example: "utm_source=play&utm_medium=cpc" stores "play" as the campaign id.
                    // A referrer with any other prefix is stored above but neither parsed nor
                    // reported.
                    HashMap<String, String> params = parseParams(referrer);
                    try {
                        AppInstanceHolder.saveCampaignId(context, params.get("utm_source"));
                    } catch (Exception e) {
                        // No-op.
                    }
                    ReportConfig config = new ReportConfig(context, 210);
                    new ReportTask(context, GlobalConfig.getInstance(context).getRtUrl(), config).execute();
                }
            }
        }
    }

    /**
     * Splits on "&" and then on "="; only pieces with exactly two parts are kept. "a=b=c" and
     * "flag" are dropped, "a=" is dropped because split removes the trailing empty string, and a
     * repeated key keeps its last value. Returns an empty map, never null, when nothing matches.
     */
    private static HashMap<String, String> parseParams(String referrer) {
        HashMap<String, String> params = new HashMap<String, String>();
        String[] kv = referrer.split("&");
        if (kv != null) {
            for (String param : kv) {
                String[] pair = param.split("=");
                if (pair != null && pair.length == 2) {
                    params.put(pair[0], pair[1]);
                }
            }
        }
        return params;
    }
}
