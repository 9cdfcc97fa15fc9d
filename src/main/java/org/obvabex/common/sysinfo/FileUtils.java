/*
 * File helpers. openInputStream opens a config file by name from the app's files dir, where an
 * updated copy lives, and otherwise from the assets shipped with the app. The others empty a
 * folder, delete one file and make sure a folder exists.
 */
package org.obvabex.common.sysinfo;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

  public static InputStream openInputStream(Context ctx, String filename) throws IOException {
    File file = new File(ctx.getFilesDir(), filename);
    if (file.isFile()) {
      return new FileInputStream(file);
    }
    return ctx.getAssets().open(filename);
  }

  /**
   * Deletes everything inside the folder, sub-folders included, and keeps the folder. Entries
   * that can't be deleted are left.
   */
  public static void cleanDirectory(File folder) {
    File[] children = folder.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (child.isDirectory()) {
        cleanDirectory(child);
      }
      child.delete();
    }
  }

  /**
   * Deletes one file; a file that is already gone is fine.
   *
   * @throws IOException when the file exists and can't be deleted
   */
  public static void deleteFile(File file) throws IOException {
    if (!file.delete() && file.exists()) {
      throw new IOException("Unable to delete " + file);
    }
  }

  /**
   * Creates the folder with any missing parents, when it does not exist yet.
   */
  public static void ensureDirectory(File folder) {
    if (!folder.isDirectory()) {
      folder.mkdirs();
    }
  }

}
