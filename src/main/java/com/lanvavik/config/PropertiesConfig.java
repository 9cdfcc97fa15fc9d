/*
 * Reads one properties file at construction and serves lookups from it, with typed getters that
 * fall back to defaults. Any failure to open or parse the file is swallowed, so the set stays
 * empty or partly filled. Every getter then returns null or its default for missing keys.
 */
package com.lanvavik.config;

import android.content.Context;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.obvabex.common.sysinfo.FileUtils;
import org.obvabex.common.sysinfo.IoUtils;

public class PropertiesConfig {
  protected final Properties properties = new Properties();

  protected PropertiesConfig(Context context, String propertyFilename) {
    loadProperties(context, propertyFilename, null);
  }

  protected PropertiesConfig(Context context, String propertyFilename, String charsetName) {
    loadProperties(context, propertyFilename, charsetName);
  }

  private void loadProperties(Context context, String filename, String propertyCharsetName) {
    InputStream is = null;
    try {
      is = FileUtils.openInputStream(context, filename);
      // With no charset, Properties.load(InputStream) decodes ISO-8859-1. Otherwise the reader
      // decodes the named charset, and an unknown name throws and is swallowed.
      if (TextUtils.isEmpty(propertyCharsetName)) {
        properties.load(is);
      } else {
        properties.load(new InputStreamReader(is, propertyCharsetName));
      }
    } catch (Exception ignored) {
    } finally {
      IoUtils.closeQuietly(is);
    }
  }

  public final String getString(String key) {
    return properties.getProperty(key);
  }

  public final String getStringOrDefault(String key, String defVal) {
    return properties.getProperty(key, defVal);
  }

  /**
   * A missing key or an unparseable value such as "abc" gives 86400. The NumberFormatException is
   * caught and def keeps its initial value.
   */
  public final long getLong(String key) {
    long def = 86400;
    try {
      def = Long.parseLong(properties.getProperty(key, String.valueOf(def)));
    } catch (Exception ignored) {
    }
    return def;
  }

  /**
   * Same pattern with the caller's default. "12" gives 12, while a missing key or "x" gives def.
   */
  public final int getInt(String key, int def) {
    try {
      def = Integer.parseInt(properties.getProperty(key, String.valueOf(def)));
    } catch (Exception ignored) {
    }
    return def;
  }
}
