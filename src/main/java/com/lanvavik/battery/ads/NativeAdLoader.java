/*
 * Tracks one native ad load and its follow-up events. The ad SDK reports a result through
 * nativeAdListener, which cancels pending handler work, stores the ad as the current,
 * not-yet-shown ad and records when it was fetched and how long it stays valid. It then attaches
 * show and click hooks that update that shared state and notify the weakly held AdEventListener,
 * and passes the ad to LoadCallback. Failures and timeoutTask clear the loading flag and report
 * onAdCleared instead. Report events are logged at each step.
 */
package com.lanvavik.battery.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.pribetix.stark.nativeads.AdConfig;
import com.pribetix.stark.nativeads.AdContainer;
import com.pribetix.stark.nativeads.AdNetwork;
import com.pribetix.stark.nativeads.ErrorCode;
import com.pribetix.stark.nativeads.NativeAd2;
import com.lanvavik.ads.AdStatHelper;
import com.lanvavik.config.FacebookGlPrefs;
import com.lanvavik.report.ReportClient;

import java.lang.ref.WeakReference;

/**
 * Control the native ad loading and its callbacks
 */
public final class NativeAdLoader {

    /**
     * Load timeout in milliseconds, so 25000 is 25 s; it is public and non-final, so any caller
     * can change it for every loader.
     */
    public static long loadTimeout = 25000L;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour; used as the validity window when the ad's extras
     * give none.
     */
    private static long defaultExpireTime = 60 * 60 * 1000L;

    // Application的Context
    public Context appContext;

    // 广告容器
    public AdContainer adContainer;

    // Event Listener
    private WeakReference<AdEventListener> listener;

    // 当前广告, 以及是否尚未展示
    public Pair<NativeAd2, Boolean> currentAdPair;

    // 回调
    public LoadCallback callback;

    // 是否正在加载
    public boolean loading;

    // Offer广告的时间戳
    public long unionTimestamp;

    // Offer广告的过期时间
    public long unionExpireTime;

    // 处理超时
    public Handler handler = new Handler();

    // 监听广告加载事件
    public AdConfig.LoadListener nativeAdListener = new AdConfig.LoadListener() {
        @Override
        public final void onAdLoaded(final NativeAd2 ad) {
            // Removes every pending callback and message on this handler, so a queued timeout
            // cannot clear the callback after a successful load.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            ReportClient.log(9120);
            // Logs a success event for the network: one code for each of two networks and a shared
            // code for all others.
            if (ad != null) {
                AdNetwork network = ad.getAdNetwork();
                if (network == AdNetwork.FACEBOOK_NATIVE) {
                    ReportClient.log(9128);
                } else if (network == AdNetwork.ADMOB_NATIVE) {
                    ReportClient.log(9129);
                } else {
                    ReportClient.log(9130);
                }
            }
            loading = false;
            // The Boolean true marks the ad as not yet shown; onAdShown replaces the pair with
            // false.
            currentAdPair = new Pair<NativeAd2, Boolean>(ad, true);
            // Union offers carry their own fetch time and lifetime in extras. A missing key leaves
            // the field with its value from an earlier load. A value that is not a Long throws on
            // the cast, and both fields then fall back to now plus one hour.
            if (ad.getAdNetwork() == AdNetwork.UNION_OFFER) {
                try {
                    if (ad.getExtras().get("union_timestamp") != null) {
                        unionTimestamp = (Long) ad.getExtras().get("union_timestamp");
                    }
                    if (ad.getExtras().get("union_expire_time") != null) {
                        unionExpireTime = (Long) ad.getExtras().get("union_expire_time");
                    }
                } catch (Exception ignore) {
                    unionTimestamp = System.currentTimeMillis();
                    unionExpireTime = defaultExpireTime;
                }
            } else {
                unionTimestamp = System.currentTimeMillis();
                unionExpireTime = defaultExpireTime;
            }

            // 回调
            ad.setAdListener(new NativeAd2.AdListener() {
                @Override
                public void onAdShown() {
                    // 行为统计
                    if (ad != null) {
                        AdNetwork network = ad.getAdNetwork();
                        if (network == AdNetwork.FACEBOOK_NATIVE) {
                            ReportClient.log(9131);
                        } else if (network == AdNetwork.ADMOB_NATIVE) {
                            ReportClient.log(9132);
                        } else {
                            ReportClient.log(9133);
                        }
                    }
                    ReportClient.log(9124);

                    // Clears the unshown flag only if this ad is still current, so a late show
                    // event from an older ad leaves a newer ad marked unshown.
                    if (ad == currentAdPair.first) {
                        currentAdPair = new Pair<NativeAd2, Boolean>(ad, false);
                    }

                    // 回调
                    if (listener != null && listener.get() != null) {
                        listener.get().onAdShown(ad);
                    }
                }

                @Override
                public void onAdClicked() {
                    // 行为统计
                    if (ad != null) {
                        AdNetwork network = ad.getAdNetwork();
                        if (network == AdNetwork.FACEBOOK_NATIVE) {
                            ReportClient.log(9134);
                        } else if (network == AdNetwork.ADMOB_NATIVE) {
                            ReportClient.log(9135);
                        } else {
                            ReportClient.log(9136);
                        }
                    }
                    ReportClient.log(9123);

                    // 回调
                    if (listener != null && listener.get() != null) {
                        listener.get().onAdClicked(ad);
                    }
                }
            });

            // The caller gets the fetch time and lifetime to judge freshness; for example,
            // timestamp T with expireTime 3,600,000 means the ad is valid until T + 1 h.
            if (callback != null) {
                callback.onAdLoaded(ad, unionTimestamp, unionExpireTime);
            }

            // 行为统计
            if (!FacebookGlPrefs.getInstance(appContext).isAdvertisingIdLimited()) {
                if (AdStatHelper.isConfigured()) {
                    AdStatHelper.reportClick(ad, 9140, 9139);
                } else {
                    AdStatHelper.reportClick(ad, 9142, 9141);
                }
                if (ad.getAdNetwork() == AdNetwork.UNION_OFFER) {
                    if (AdStatHelper.isConfigured()) {
                        ReportClient.log(9144);
                        ReportClient.log(9143);
                    } else {
                        ReportClient.log(9146);
                        ReportClient.log(9145);
                    }
                } else if (ad.getAdNetwork() == AdNetwork.ADMOB_NATIVE) {
                    if (AdStatHelper.isConfigured()) {
                        ReportClient.log(9144);
                    } else {
                        ReportClient.log(9146);
                    }
                }
            }
        }

        @Override
        public final void onAdFailed(ErrorCode error) {
            // A no-fill result is logged separately from all other errors.
            if (error == ErrorCode.NETWORK_NO_FILL) {
                ReportClient.log(9122);
            } else {
                ReportClient.log(9121);
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            loading = false;
            // onAdCleared runs only for a non-null error, and the callback stays set, unlike in
            // timeoutTask.
            if (callback != null && error != null) {
                error.toString();
                callback.onAdCleared();
            }

            // 行为统计
            if (!FacebookGlPrefs.getInstance(appContext).isAdvertisingIdLimited()) {
                if (AdStatHelper.isConfigured()) {
                    ReportClient.log(9144);
                    ReportClient.log(9143);
                } else {
                    ReportClient.log(9146);
                    ReportClient.log(9145);
                }
            }
        }
    };

    /**
     * Requires adContainer to be set. After a timeout, callback is nulled, so a later onAdLoaded
     * or onAdFailed no longer reaches the old callback.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            loading = false;
            adContainer.destroy();
            if (callback != null) {
                callback.onAdCleared();
                callback = null;
            }
            ReportClient.log(9126);
        }
    };

    public NativeAdLoader(Context context) {
        // Keeps only the application context, so a passed Activity is not retained.
        appContext = context.getApplicationContext();
    }

    /**
     * A non-null listener is held weakly, so the caller must keep its own strong reference.
     * Passing null clears and drops any earlier one.
     */
    public final void setListener(AdEventListener eventListener) {
        if (eventListener != null) {
            this.listener = new WeakReference<>(eventListener);
        } else if (listener != null) {
            listener.clear();
            listener = null;
        }
    }

    /**
     * Receives the outcome of a load: either the ad with its validity window, or a clear on
     * failure or timeout.
     */
    public interface LoadCallback {

        // 广告加载成功
        void onAdLoaded(NativeAd2 ad, long timestamp, long expireTime);

        // 广告加载失败或超时
        void onAdCleared();
    }

    public interface AdEventListener {

        // 广告展示
        void onAdShown(NativeAd2 ad);

        // 广告点击
        void onAdClicked(NativeAd2 ad);
    }
}
