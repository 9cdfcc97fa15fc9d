/*
 * Returns the SIM operator code from the telephony service, or null if the call throws.
 */
package org.obvabex.common.sysinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class SimOperatorReader {

  public static String getSimOperator(Context ctx) {
    String simOperator = null;
    TelephonyManager tm = (TelephonyManager) SystemServices.getSystemService(ctx, Context.TELEPHONY_SERVICE);
    try {
      // A null manager also throws here and is caught, giving null.
      simOperator = tm.getSimOperator();
    } catch (Exception e) {
      // IGNORE Exception
    }

    return simOperator;
  }

}
