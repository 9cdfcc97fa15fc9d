/*
 * Fetches ad images on the shared background thread and keeps them in a small memory cache.
 * load fetches a list of URLs before an ad is reported and answers on the main thread once all
 * are cached, or with IMAGE_DOWNLOAD_FAILURE when one can't be had; loadImage shows a URL's image
 * in an ImageView, from the cache when it is there.
 */
package com.pribetix.stark.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import org.obvabex.common.concurrent.BackgroundExecutor;
import org.obvabex.common.sysinfo.IoUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class ImageLoader {
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface ImageLoadCallback {
        void onError(ErrorCode errorCode);

        void onSuccess();
    }

    public static void load(Context context, List<String> urls, final ImageLoadCallback callback) {
        final List<String> pending = new ArrayList<>(urls);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = true;
                for (String url : pending) {
                    if (fetch(url) == null) {
                        ok = false;
                        break;
                    }
                }
                final boolean success = ok;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess();
                        } else {
                            callback.onError(ErrorCode.IMAGE_DOWNLOAD_FAILURE);
                        }
                    }
                });
            }
        });
    }

    public static void loadImage(final String url, final ImageView imageView) {
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap != null) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    private static Bitmap fetch(String url) {
        Bitmap bitmap = CACHE.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
        } finally {
            IoUtils.closeQuietly(in);
        }
        if (bitmap != null) {
            CACHE.put(url, bitmap);
        }
        return bitmap;
    }
}
