/*
 * An ImageView that keeps per-view settings for loading a remote image: URL, request tag,
 * priority, retry policy and interceptor. It also holds weak references to an ImageCache and a
 * cache entry. The setters only store values, and init does nothing beyond returning early in edit
 * mode. On detach, when cancelOnDetach is on, the view forgets its cache entry and clears
 * restoreOnAttach if that entry was still alive.
 */
package com.lanvavik.fw.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.lanvavik.fw.cache.ImageCache;

import java.lang.ref.WeakReference;

/**
 * An ImageView holding the settings used for loading a remote image.
 */
public class RemoteImageView extends ImageView {

    /*
     * 请求的 URL
     */
    private String url;
    /**
     * request tag
     */
    private Object requestTag;

    /**
     * Weak, so the view never keeps a cache entry or the cache itself from being collected.
     */
    private WeakReference<ImageCache.CacheEntry> entryRef;

    private WeakReference<ImageCache> cacheRef;
    /**
     * default true;
     **/
    private boolean cancelOnDetach = true;
    /**
     * Cleared in onDetachedFromWindow only when a live cache entry was held at detach.
     */
    private boolean restoreOnAttach = true;
    private ImageInterceptor interceptor;
    private Request.Priority priority;

    /**
     * request load retry policy.
     */
    private RetryPolicy retryPolicy;

    public RemoteImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RemoteImageView(final Context context, final AttributeSet attrs,
                       final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ImageInterceptor getImageInterceptor() {
        return interceptor;
    }

    public void setImageInterceptor(final ImageInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Set display image load priority.
     *
     * @param priority Request.Priority
     */
    public void setPriority(final Request.Priority priority) {
        this.priority = priority;
    }

    /**
     * get display image load priority.
     *
     * @return Request.Priority
     */
    public Request.Priority getPriority() {
        return priority;
    }

    /**
     * Sets whether the loading is cancelled when the view is detached from the window.
     */
    public void setCancelLoadingWhenDetachedFromWindow(final boolean enable) {
        // Defaults to true; when false, detaching leaves entryRef untouched.
        cancelOnDetach = enable;
    }

    /**
     * @return the url
     */
    String getUrl() {
        return url;
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }
    }

    /**
     * Only the first non-null cache is kept; later calls and null arguments are ignored while a
     * reference exists.
     */
    public void setImageCahceManager(final ImageCache cahceManager) {
        if ((cacheRef == null) && (cahceManager != null)) {
            cacheRef = new WeakReference<ImageCache>(cahceManager);
        }
    }

    /**
     * get request tag.
     *
     * @return Object
     */
    private Object getRequestTag() {
        // Returns the stored tag, or null when none was set.
        return requestTag != null ? requestTag : null;
    }

    /**
     * set request tag.
     */
    public void setRequestTag(final Object tag) {
        requestTag = tag;
    }

    /**
     * Set retry policy on request.
     *
     * @param policy RetryPolicy
     */
    public void setRetryPolicy(final RetryPolicy policy) {
        retryPolicy = policy;
    }

    /**
     * Has no methods, so any object can be set as the interceptor.
     */
    public interface ImageInterceptor {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Edit mode skips detach handling, matching init.
        if (!isInEditMode() && cancelOnDetach) {
            if (entryRef != null) {
                final ImageCache.CacheEntry cancelable = entryRef.get();
                if (cancelable != null) {
                    // If the weakly held entry was already collected, restoreOnAttach keeps its
                    // value; either way the reference is dropped.
                    restoreOnAttach = false;
                }
                entryRef = null;
            }
        }
    }
}
