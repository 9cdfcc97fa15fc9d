package com.zenrelia.freeswipe.core.model.wallpaper;

/** One online wallpaper of the server's list: its id, image URL and thumbnail URL. */
public final class WallpaperEntry {
    public int id;
    public String url;
    public String thumbUrl;
}
