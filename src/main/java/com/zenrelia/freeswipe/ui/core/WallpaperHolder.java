/*
 * Process-wide holder of a Context for fetching the current wallpaper bitmap. init must run before
 * instance is read, because prepareAnimations dereferences instance directly; later init calls are
 * ignored.
 */
package com.zenrelia.freeswipe.ui.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenrelia.freeswipe.core.model.wallpaper.OnlineWallpaperManager;

/**
 * 功能：提供当前壁纸
 * <p/>
 */
public final class WallpaperHolder {
	public static WallpaperHolder instance;

	public final static synchronized void init(final Context context) {
		if (instance == null) {
			instance = new WallpaperHolder(context);
		}
	}

	public final Context context;

	private WallpaperHolder(Context context) {
		this.context = context;
	}

	// 获取当前壁纸
	public final Bitmap getWallpaperBitmap() {
		return OnlineWallpaperManager.getInstance(context).getWallpaper();
	}
}
