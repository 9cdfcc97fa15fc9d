/*
 * Stand-in for the reporting library's ReportParams (org.stats.report), which can't be had: the
 * active-user report (type 200), carrying the active apps as one comma-separated string, or
 * none when null.
 */
package org.stats.report;

import android.content.Context;

import org.json.JSONException;

public class ReportParams extends ReportConfig {

    public static final int TYPE_ACTIVE = 200;

    public ReportParams(Context context, String activeApps) {
        super(context, TYPE_ACTIVE);
        try {
            fields.putOpt("apps", activeApps);
        } catch (JSONException ignored) {
        }
    }
}
