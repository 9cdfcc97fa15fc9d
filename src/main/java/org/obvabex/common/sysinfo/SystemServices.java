/*
 * Looks up a system service by name. A lookup that throws gives null, as a missing service does.
 */
package org.obvabex.common.sysinfo;

import android.content.Context;

public final class SystemServices {

  public static Object getSystemService(Context ctx, String name) {
    try {
      return ctx.getSystemService(name);
    } catch (Exception e) {
      return null;
    }
  }

}
