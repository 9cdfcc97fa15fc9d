/*
 * Closes a stream, reader or cursor and ignores a null argument or an error on close.
 */
package org.obvabex.common.sysinfo;

import java.io.Closeable;

public final class IoUtils {

  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (Exception e) {
      // IGNORE Exception
    }
  }

}
