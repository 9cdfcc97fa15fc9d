package com.zenrelia.freeswipe.core.model.wallpaper;

import java.util.concurrent.ThreadFactory;

/** 线程池线程工厂 */
public final class WallpaperThreadFactory implements ThreadFactory {
  final WallpaperManager2 manager;

  public WallpaperThreadFactory(WallpaperManager2 manager) {
    this.manager = manager;
  }

  @Override
  public final Thread newThread(final Runnable r) {
    return new Thread(r, "wpol");
  }
}
