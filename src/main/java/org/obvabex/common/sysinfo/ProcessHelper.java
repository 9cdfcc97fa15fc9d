/*
 * Names the process this code runs in: Application.getProcessName() from API 28, else the first
 * NUL-terminated field of /proc/self/cmdline. Null when neither gives a name.
 */
package org.obvabex.common.sysinfo;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import java.io.FileInputStream;

public final class ProcessHelper {

  public static String getCurrentProcessName() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      String name = Application.getProcessName();
      if (!TextUtils.isEmpty(name)) {
        return name;
      }
    }

    FileInputStream in = null;
    try {
      in = new FileInputStream("/proc/self/cmdline");
      byte[] buf = new byte[256];
      int len = in.read(buf);
      int end = 0;
      while (end < len && buf[end] != 0) {
        end++;
      }
      return end > 0 ? new String(buf, 0, end, "UTF-8") : null;
    } catch (Exception e) {
      return null;
    } finally {
      IoUtils.closeQuietly(in);
    }
  }

}
