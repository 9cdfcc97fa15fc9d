/*
 * Keeps loaded native ads in a pending queue and shown ads in a shown queue, deduplicated by a key
 * built from each ad's title and description. requestAd and pollAd hand out the first unexpired
 * pending ad. When the pending queue runs dry and the daily cap and minimum interval allow, pollAd
 * starts a load through NativeAdLoader, reusing its cached ad while valid and unused. Results come
 * back through onAdLoaded, which enqueues the ad and, for request types 1 to 3, polls and posts it
 * as message 257 to the monitor's handler. Queue access is guarded by this object's lock.
 */
package com.lanvavik.battery;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.pribetix.stark.nativeads.AdContainer;
import com.pribetix.stark.nativeads.AdTargeting;
import com.pribetix.stark.nativeads.NativeAd2;
import com.pribetix.stark.nativeads.NativeAdBase;
import com.pribetix.stark.nativeads.RequestOptions;
import com.lanvavik.ads.AdStatHelper;
import com.lanvavik.battery.ads.NativeAdLoader;
import com.lanvavik.battery.model.AdEstimate;
import com.lanvavik.common.ads.AdPlacement;
import com.lanvavik.config.AdmobPrefs;
import com.lanvavik.config.FacebookGlPrefs;
import com.lanvavik.common.prefs.PrefsHelper;
import com.lanvavik.report.ReportClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.obvabex.common.sysinfo.DigestUtil;
import org.obvabex.common.sysinfo.HexEncoder;

/**
 * Ad manager.
 */
public final class ChargingAdManager implements NativeAdLoader.LoadCallback,
        NativeAdLoader.AdEventListener {
    /**
     * Used only for the persisted counters that canRequestAds reads under the "ch_batt" prefs
     * name.
     */
    private Context context;
    /**
     * Ad loader.
     */
    NativeAdLoader adLoader;
    /**
     * Locker policy.
     */
    private ChargeMonitor manager;
    /**
     * Start time of the current ad request.
     */
    private long loadStartTime = 0L;
    /**
     * Task type of last ad request.
     */
    private int lastRequestType = 0;
    /**
     * Indicate if ad loader is running.
     */
    private boolean loading = false;
    /**
     * Pending ad queue.
     */
    private final List<AdEstimate> pendingQueue = new ArrayList<>();
    /**
     * Shown ad queue.
     */
    private final List<AdEstimate> shownQueue = new ArrayList<>();

    /**
     * Constructor.
     */
    public ChargingAdManager(Context context, ChargeMonitor manager) {
        this.manager = manager;
        this.context = context;
    }

    /**
     * Add a loaded ad.
     */
    private synchronized boolean enqueueAd(AdEstimate adPair) {
        // Returns true only when the ad is added as new. It returns false for a null ad, for a
        // replacement of a pending duplicate, and for an ad already shown; onAdLoaded schedules
        // only on true.
        NativeAd2 ad = adPair.ad;
        if (ad == null) {
            return false;
        }

        // Generate advertising key.
        final String adKey = adKey(ad);
        // Ads with empty title and description get no key, so they are always added and never
        // deduplicated.
        if (adKey == null) {
            // Add a new ad instance.
            pendingQueue.add(adPair);
            ReportClient.log(2414);
            return true;
        }

        // Find the same ad in the pending queue.
        Pair<Boolean, AdEstimate> result = findAd(pendingQueue, adKey);
        if (result.first) {
            // Update pending queue.
            pendingQueue.remove(result.second);
            pendingQueue.add(adPair);
            return false;
        }

        // Find the same ad in the shown queue.
        result = findAd(shownQueue, adKey);
        if (!result.first) {
            // Add a new ad instance.
            pendingQueue.add(adPair);
            ReportClient.log(2414);
            return true;
        }

        // Handle the same ad has been shown.
        if (adLoader != null) {
            NativeAdLoader loader = adLoader;
            // For an ad already shown that is also the loader's cached instance, the cached flag
            // is set false so pollAd's reuse branch skips it.
            if (ad != null && loader.currentAdPair != null && ad == loader.currentAdPair.first) {
                loader.currentAdPair = new Pair<>(ad, false);
            }
        }

        return false;
    }

    /**
     * Generate advertising key.
     *
     * @param ad - The native ad
     * @return The advertising key or null
     */
    private static String adKey(NativeAd2 ad) {
        // The key is the hex MD5 of title + "#" + description, with null fields treated as empty.
        // For example, title "A" with a null description gives the MD5 of "A#". The result is null when
        // both are empty or the ad has no properties.
        String key = null;

        if (ad != null) {
            NativeAdBase property = ad.getNativeAd();
            if (property != null) {
                String title = property.getTitle();
                if (title == null) {
                    title = "";
                }

                String desc = property.getText();
                if (desc == null) {
                    desc = "";
                }

                if (!desc.equals("") || !title.equals("")) {
                    key = title + "#" + desc;
                    key = HexEncoder.encode(DigestUtil.digest("MD5", key.getBytes()));
                }
            }
        }

        return key;
    }

    /**
     * Collect all running ads.
     */
    private void collectAds(List<AdEstimate> list, HashSet<NativeAd2> container) {
        // Taking this object's lock keeps the copy consistent with enqueue and poll, which hold
        // the same lock.
        synchronized (this) {
            for (int i = 0, size = list.size(); i < size; i++) {
                AdEstimate ad = list.get(i);
                if (ad != null && ad.ad != null) {
                    container.add(ad.ad);
                }
            }
        }
    }

    /**
     * Find out the specific ad in the list.
     */
    private Pair<Boolean, AdEstimate> findAd(List<AdEstimate> list, String adKey) {
        // An empty key never matches, so callers get a false result with a null ad.
        if (TextUtils.isEmpty(adKey)) {
            return new Pair<Boolean, AdEstimate>(false, null);
        }

        synchronized (this) {
            for (int i = 0, size = list.size(); i < size; i++) {
                AdEstimate ad = list.get(i);
                if (ad != null) {
                    // The key is recomputed for every entry, so a search over n entries calls
                    // adKey n times.
                    String key = adKey(ad.ad);
                    if (!TextUtils.isEmpty(key) && key.equals(adKey)) {
                        return new Pair<Boolean, AdEstimate>(true, ad);
                    }
                }
            }
        }

        return new Pair<Boolean, AdEstimate>(false, null);
    }

    /**
     * Get next valid ad.
     */
    final AdEstimate pollAd(int requestType) {
        // Returns the first unexpired pending ad, dropping and logging null or expired ones ahead
        // of it, and may also start a background load.
        AdEstimate nextInstance = null;
        boolean empty;

        // Collect pending ads
        synchronized (this) {
            while (true) {
                // Example: a pending queue of [expired, valid, valid] drops and logs the expired
                // ad and returns the first valid one. One ad is left, so no load starts.
                if (!pendingQueue.isEmpty()) {
                    // Get first ad instance in the pending queue.
                    AdEstimate ad = pendingQueue.remove(0);
                    // Take this ad if it is valid.
                    if (ad != null && !ad.isExpired()) {
                        nextInstance = ad;
                        break;
                    }

                    ReportClient.log(2415);
                } else {
                    // No next instance.
                    nextInstance = null;
                    break;
                }
            }

            // Check whether current pending queue is empty.
            empty = pendingQueue.isEmpty();
        }

        // A load is considered only when the pending queue is empty after taking an ad.
        if (empty) {
            // A pending ad is returned, so the next request is a plain one.
            if (nextInstance != null && isValidRequestType(requestType)) {
                // When an ad is being returned for a type 1 to 3 request, the type drops to 0 so
                // onAdLoaded does not schedule a second ad right away.
                requestType = 0;
            }

            // A pause exists between 2 consecutive requests.
            // We should check before attempting to load next ad.
            if (canRequestAds() && !isLoading()) {
                // Start ad loader
                ChargingManager cm = ChargingManager.getInstance(null);
                if (adLoader == null) {
                    adLoader = new NativeAdLoader(cm.context);
                }

                // The flag is cleared only by onAdLoaded or onAdCleared.
                setLoading(true);

                // Collect ads
                HashSet<NativeAd2> running = new HashSet<NativeAd2>();
                collectAds(pendingQueue, running);
                collectAds(shownQueue, running);

                // Add current ad
                if (nextInstance != null) {
                    running.add(nextInstance.ad);
                }

                // onAdLoaded reads this to decide whether a finished load is scheduled at once.
                lastRequestType = requestType;
                NativeAdLoader loader = adLoader;
                ReportClient.log(9125);
                loader.callback = this;
                load: {
                    // Reuse the cached ad while it is valid and not in use.
                    if (loader.currentAdPair != null && loader.currentAdPair.second.booleanValue()) {
                        long now = System.currentTimeMillis();
                        if (now >= loader.unionTimestamp && now - loader.unionTimestamp <= loader.unionExpireTime
                                && !running.contains(loader.currentAdPair.first)) {
                            onAdLoaded(loader.currentAdPair.first, loader.unionTimestamp, loader.unionExpireTime);
                            break load;
                        }
                    }

                    // Removes any pending timeoutTask before it is posted again below.
                    if (loader.handler != null) {
                        loader.handler.removeCallbacksAndMessages(null);
                    }

                    // The request is built and fired only when the loader is not loading; a load
                    // still running only gets its timeout re-armed.
                    if (!loader.loading) {
                        ReportClient.log(9119);
                        AdPlacement placement = AdPlacement.CHARGING_LOCKER;
                        AdTargeting renderer = new AdTargeting.Builder(R.layout.battery_locker_item_container_ad)
                                .iconImageId(R.id.imageView_icon)
                                .mainImageId(R.id.imageView_banner)
                                .textId(R.id.textview_summary)
                                .titleId(R.id.textview_title)
                                .callToActionId(R.id.button_install)
                                .adChoiceId(R.id.ad_choice)
                                .build();
                        // Timeout comes from remote prefs, default 10 seconds, with negatives
                        // clamped to 0. For example, 7 becomes 7000 ms, and it is applied to both
                        // placement ids below.
                        int timeoutSeconds = FacebookGlPrefs.getInstance(loader.appContext)
                                .getInt("limit.battery.locker.ad.load.timeout.second", 10);
                        long timeout = 1000L * (timeoutSeconds >= 0 ? timeoutSeconds : 0);
                        // When the prefs limit the advertising id, AdStatHelper decides whether one
                        // may be used; otherwise the flag is true.
                        boolean allowed = FacebookGlPrefs.getInstance(loader.appContext).isAdvertisingIdLimited()
                                ? AdStatHelper.isConfigured() : true;
                        AdContainer.Builder builder = new AdContainer.Builder(loader.appContext, "", renderer);
                        FacebookGlPrefs prefs = FacebookGlPrefs.getInstance(loader.appContext);
                        // The placement is always CHARGING_LOCKER here. The switch fills its id
                        // from prefs, and the named constant is used when the key is absent.
                        switch (placement) {
                            case CLEAN_TOAST:
                                placement.facebookId = prefs.getStringOrDefault("id.booster",
                                        "FACEBOOK_PLACEMENT_ID_BOOSTER");
                                break;
                            case LUCKY:
                                placement.facebookId = prefs.getStringOrDefault("id.lucky",
                                        "FACEBOOK_PLACEMENT_ID_LUCKY");
                                break;
                            case APUS_KNOW:
                                placement.facebookId = prefs.getStringOrDefault("id.know",
                                        "FACEBOOK_PLACEMENT_ID_KNOW");
                                break;
                            case CHARGING_LOCKER:
                                placement.facebookId = prefs.getStringOrDefault("id.charging.locker",
                                        "FACEBOOK_PLACEMENT_ID_CHARGING_LOCKER");
                                break;
                            default:
                                break;
                        }
                        AdContainer.Builder facebookBuilder = builder.addFacebook(placement.facebookId, timeout);
                        AdmobPrefs admobPrefs = AdmobPrefs.getInstance(loader.appContext);
                        switch (placement) {
                            case CHARGING_LOCKER: {
                                String unitId = admobPrefs.getString("id.charging.locker");
                                // An empty or missing unit id falls back to the constant.
                                placement.admobId = !TextUtils.isEmpty(unitId)
                                        ? unitId : "ADMOB_AD_UNIT_ID_CHARGING_LOCKER";
                                break;
                            }
                            default:
                                break;
                        }
                        loader.adContainer = facebookBuilder.addAdmob(placement.admobId, timeout)
                                .setListener(loader.nativeAdListener)
                                .setRequestOptions(new RequestOptions.RequestOptionsBuilder()
                                        .prepareImage().prepareIcon().hasGaid(allowed).build())
                                .build();
                        loader.loading = true;
                        loader.adContainer.load();
                    }
                    loader.handler.postDelayed(loader.timeoutTask, NativeAdLoader.loadTimeout);
                }
                adLoader.setListener(this);
                // recordLoadTime measures load duration from this moment.
                loadStartTime = System.currentTimeMillis();
            }
        }

        return nextInstance;
    }

    /**
     * Indicate if ad loader is running.
     */
    private synchronized boolean isLoading() {
        return loading;
    }

    private synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Indicate if there is a shown ad in stock.
     */
    private synchronized boolean hasShown() {
        return !shownQueue.isEmpty();
    }

    /**
     * Check whether any shown ad has expired, or no ad has been shown.
     */
    private synchronized boolean allShownExpired() {
        // True when nothing has been shown or any shown ad has expired. False only when every
        // shown ad is still valid.
        if (!shownQueue.isEmpty()) {
            for (int i = 0, size = shownQueue.size(); i < size; i++) {
                AdEstimate ad = shownQueue.get(i);
                if (ad.isExpired()) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Remove shown ad.
     */
    final synchronized void removeShownAd(AdEstimate instance) {
        shownQueue.remove(instance);
    }

    /**
     * Mark shown ad.
     */
    final synchronized void markShownAd(AdEstimate instance) {
        // Removing before adding moves an existing entry to the tail instead of duplicating it.
        shownQueue.remove(instance);
        shownQueue.add(instance);
    }

    /**
     * Schedule a given ad.
     */
    private void scheduleAd(AdEstimate instance) {
        // Marks the ad shown before posting it as message 257 with the ad as obj, replacing any
        // pending 257 message. Nothing happens when the monitor has no handler.
        if (instance != null) {
            Handler handler = manager.handler;
            if (handler != null) {
                markShownAd(instance);
                Message message = handler.obtainMessage(257, instance);
                handler.removeMessages(257);
                handler.sendMessageDelayed(message, 0L);
            }
        }
    }

    /**
     * The daily show counter resets once 24 hours have passed since it was last reset, or when the
     * clock moved back. A negative daily maximum means unlimited. Otherwise more than interval
     * minutes must have passed since the stored previous time; for example, an interval of 5 needs
     * over 300000 ms. Only the reset is written here.
     */
    private boolean canRequestAds() {
        // Check period
        FacebookGlPrefs cm = FacebookGlPrefs.getInstance(
                ChargingManager.getInstance(null).context);
        final long currentTime = System.currentTimeMillis();

        // Read counter
        int requestAdInterval = cm.getInt("battery.locker.min.interval.request.ads", 0);
        if (requestAdInterval < 0) {
            requestAdInterval = 0;
        }

        int adShowCountOneday = cm.getInt("battery.locker.max.show.ads.count.oneday", -1);
        if (adShowCountOneday < 0) {
            adShowCountOneday = Integer.MAX_VALUE;
        }

        long previousTime = PrefsHelper.getLong("ch_batt", context,
                "sp_key_battery_locker_ads_previous_time", 0L);
        long modifyCountTime = PrefsHelper.getLong("ch_batt", context,
                "sp_key_battery_locker_ads_modify_count_time", 0L);
        int showCountOneday = PrefsHelper.getInt("ch_batt", context,
                "sp_key_battery_locker_ads_show_count");

        // Reset counter
        if (currentTime < modifyCountTime || currentTime - modifyCountTime >= 24 * 60 * 60 * 1000) {
            showCountOneday = 0;
            PrefsHelper.setInt("ch_batt", context,
                    "sp_key_battery_locker_ads_show_count", 0);
            PrefsHelper.setLong("ch_batt", context,
                    "sp_key_battery_locker_ads_modify_count_time", currentTime);
        }

        if (showCountOneday >= adShowCountOneday) {
            return false;
        }

        // A clock set back before the stored time allows a request immediately.
        if (currentTime < previousTime) {
            return true;
        }

        return currentTime - previousTime > 60000L * requestAdInterval;
    }

    /**
     * Request an ad after some events.
     */
    final void requestAd(int requestType) {
        // Does nothing while the monitor is inactive. It also stops when the stats forbid a next
        // ad while a shown ad exists and none of them has expired.
        if (manager.isActive()) {
            // Next ad can be shown if current takes no effect or has been expired.
            if (!manager.stats.isCharging() && hasShown() && !allShownExpired()) {
                return;
            }

            if (canRequestAds()) {
                AdEstimate instance = pollAd(requestType);
                if (instance != null) {
                    scheduleAd(instance);
                }
            }
        }
    }

    /**
     * Report the ad loading time.
     */
    private void recordLoadTime() {
        if (loadStartTime > 0L) {
            long now = System.currentTimeMillis();
            long elapsed = now - loadStartTime;
            // Elapsed time is truncated to whole seconds, so 2500 ms is reported as 2. Zero or
            // negative spans are not reported.
            if (elapsed > 0L) {
                ReportClient.logValue(2372, (int) (elapsed / 1000L));
                ReportClient.log(2375);
            }
        }

        loadStartTime = 0L;
    }

    /**
     * Check if request type is valid.
     */
    private static boolean isValidRequestType(int requestType) {
        // Only 1, 2 and 3 are valid; 0 and the 4 used by pollNextAd are not, so loads for those
        // are queued but not scheduled.
        switch (requestType) {
            case 1:
            case 2:
            case 3:
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Indicate the ad loading result.
     */
    @Override
    public void onAdLoaded(NativeAd2 ad, long time, long validity) {
        // Timing is reported and the loading flag cleared before enqueueing, so the pollAd(0)
        // below may start a fresh load when the queue empties again.
        recordLoadTime();
        setLoading(false);

        if (ad != null) {
            AdEstimate instance = new AdEstimate();
            instance.ad = ad;
            instance.loadedAtMs = time;
            instance.validityMs = validity;

            if (enqueueAd(instance) && isValidRequestType(lastRequestType) && manager.isActive()) {
                AdEstimate next = pollAd(0);
                if (next != null) {
                    scheduleAd(next);
                }
            }
        }
    }

    /**
     * Indicate ad loading is terminated.
     */
    @Override
    public void onAdCleared() {
        // The loading flag is cleared so the next pollAd may start a new load.
        setLoading(false);
        recordLoadTime();
    }

    /**
     * Get index of ad in the given queue.
     */
    private static int indexOfAd(List<AdEstimate> src, NativeAd2 target) {
        int index = -1;
        // Iterates over a copy and compares by identity. It returns -1 when the ad is absent.
        List<AdEstimate> list = new ArrayList<AdEstimate>(src);

        for (int i = 0, size = list.size(); i < size; i++) {
            AdEstimate instance = list.get(i);
            if (instance != null && instance.ad != null && instance.ad == target) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Report an ad shown.
     */
    @Override
    public void onAdShown(NativeAd2 ad) {
        // Logs only when the ad sits at index 1, the second entry of the shown queue.
        if (indexOfAd(shownQueue, ad) == 1) {
            ReportClient.log(2423);
        }
    }

    /**
     * Report an ad clicked.
     */
    @Override
    public void onAdClicked(NativeAd2 ad) {
        if (indexOfAd(shownQueue, ad) == 1) {
            ReportClient.log(2424);
        }
    }

}
