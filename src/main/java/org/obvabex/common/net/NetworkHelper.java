/*
 * Gives the type of the active network as a ConnectivityManager TYPE_ constant (TYPE_MOBILE 0,
 * TYPE_WIFI 1, ...), or -1 when there is no active network or it can't be read.
 */
package org.obvabex.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.obvabex.common.sysinfo.SystemServices;

public final class NetworkHelper {

  public static int getNetworkType(Context ctx) {
    try {
      ConnectivityManager cm = (ConnectivityManager) SystemServices.getSystemService(ctx, Context.CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm.getActiveNetworkInfo();
      if (ni != null) {
        return ni.getType();
      }
    } catch (Exception e) {
      // no service or no permission
    }
    return -1;
  }

}
