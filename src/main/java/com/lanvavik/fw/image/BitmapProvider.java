package com.lanvavik.fw.image;

import android.graphics.Bitmap;

/**
 * Interface for bitmap providing.
 */
public interface BitmapProvider {
    /**
     * @return return bitmap
     */
    Bitmap getBitmap();
}
