/*
 * Singleton that holds the current wallpaper bitmap, a label for its source and an integer request
 * state, all read and written under the shared lock object. On first use it decodes a bundled raw
 * resource, passing the screen's short and long sides, and labels it "INTERNAL". Later calls to
 * setWallpaper may replace both, and the getters return them under the same lock.
 */
package com.zenrelia.freeswipe.core.model.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.util.RegionBitmapDecoder;

import java.util.concurrent.ExecutorService;

/**
 * manages the display and cache of wallpapers.
 *
 */
public class OnlineWallpaperManager {

  private static final String tag = OnlineWallpaperManager.class.getSimpleName();

  private static volatile OnlineWallpaperManager instance = null;

  /**
   * Double-checked locking: the volatile field lets later callers skip the lock once the instance
   * exists.
   */
  public static OnlineWallpaperManager getInstance(Context context) {
    if (instance == null) {
      synchronized (OnlineWallpaperManager.class) {
        if (instance == null) {
          // Keeps the application context rather than the caller's context.
          instance = new OnlineWallpaperManager(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  /**
   * {@link #state}
   */
  public byte[] lock = new byte[0];

  /**
   * 上下文
   */
  public Context context;

  /**
   * 任务线程池
   */
  public ExecutorService executor;

  /**
   * 加载器
   */
  public WallpaperLoader loader;

  /**
   * 当前请求状态
   */
  public int state;

  /**
   * 当前配置
   */
  WallpaperSettings config;

  private Bitmap wallpaper;
  private String wallpaperSource;

  private OnlineWallpaperManager(Context context) {
    this.context = context;
    state = 1;
    config = new WallpaperSettings();
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Orientation-independent sizes: a 1080x1920 or 1920x1080 screen both give minSize 1080 and
    // maxSize 1920.
    int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
    int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
    wallpaper = RegionBitmapDecoder.decodeRegionFromStream(
        context.getResources().openRawResource(R.raw.default_wallpaper), minSize, maxSize);
    wallpaperSource = "INTERNAL";
  }

  public final int getState() {
    synchronized (lock) {
      return state;
    }
  }

  final void setState(int state) {
    synchronized (lock) {
      this.state = state;
    }
  }

  final void setWallpaper(String wallpaperSource, Bitmap wallpaper) {
    synchronized (lock) {
      // An empty source, a null bitmap or a recycled bitmap leaves the previous pair unchanged, so
      // bitmap and source are replaced together or not at all.
      if (!TextUtils.isEmpty(wallpaperSource) && wallpaper != null && !wallpaper.isRecycled()) {
        this.wallpaper = wallpaper;
        this.wallpaperSource = wallpaperSource;
      }
    }
  }

  /**
   * 获取当前墙纸缓存
   */
  public final Bitmap getWallpaper() {
    synchronized (lock) {
      return wallpaper;
    }
  }

  public final String getWallpaperSource() {
    synchronized (lock) {
      return wallpaperSource;
    }
  }
}
