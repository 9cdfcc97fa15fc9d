/*
 * Stand-in for the reporting library's ReportParams (org.stats.report), which can't be had: the
 * active-user report (type 200), carrying the active apps as one comma-separated string, or
 * none when null, and the counted events as an object of event id to count.
 */
package org.stats.report;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportParams extends ReportConfig {

    public static final int TYPE_ACTIVE = 200;

    public ReportParams(Context context, String activeApps) {
        super(context, TYPE_ACTIVE);
        try {
            fields.putOpt("apps", activeApps);
        } catch (JSONException ignored) {
        }
    }

    public void setEvents(Map<String, ?> counts) {
        try {
            fields.put("events", new JSONObject(counts));
        } catch (JSONException ignored) {
        }
    }
}
