/*
 * Stand-in for the reporting library's ReportConfig (org.stats.report), which can't be had: the
 * fields of one report of the given type. The report names this installation (package, version,
 * client id, install referrer) and the report type.
 */
package org.stats.report;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.obvabex.common.sysinfo.AppInstanceHolder;
import org.obvabex.common.sysinfo.PackageHelper;

public class ReportConfig {

    final JSONObject fields = new JSONObject();

    public ReportConfig(Context context, int type) {
        try {
            fields.put("type", type);
            fields.put("pkg", context.getPackageName());
            fields.put("versioncode", PackageHelper.getVersionCode(context, context.getPackageName()));
            fields.put("clientid", AppInstanceHolder.getClientId(context));
            fields.putOpt("referrer", AppInstanceHolder.getReferrer(context));
        } catch (JSONException ignored) {
        }
    }
}
