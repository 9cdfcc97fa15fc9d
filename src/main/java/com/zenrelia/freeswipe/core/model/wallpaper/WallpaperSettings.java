package com.zenrelia.freeswipe.core.model.wallpaper;

/**
 * stores wallpaper settings, wallpapers, etc.
 *
 */
public final class WallpaperSettings extends WallpaperConfig {

  public int selectedId = 0;

  @Override public final String toString() {
    return "";
  }
}
