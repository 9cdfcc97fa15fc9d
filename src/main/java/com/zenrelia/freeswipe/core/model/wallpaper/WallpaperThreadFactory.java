/*
 * Creates a plain thread named wpol for each task it receives, changing no other thread setting.
 */
package com.zenrelia.freeswipe.core.model.wallpaper;

import java.util.concurrent.ThreadFactory;

/** 线程池线程工厂 */
public final class WallpaperThreadFactory implements ThreadFactory {
  final OnlineWallpaperManager manager;

  public WallpaperThreadFactory(OnlineWallpaperManager manager) {
    this.manager = manager;
  }

  @Override
  public final Thread newThread(final Runnable r) {
    return new Thread(r, "wpol");
  }
}
