/*
 * Runs a full-screen charging screen shown over the keyguard, with a card list (battery card,
 * footer, ad and drain-range cards), a clock, a battery-time view and an overflow menu that opens
 * a lock dialog. Battery and estimate updates arrive as ApusEvents on the ChargingManager event
 * bus. onEventMainThread routes them to refreshBattery, showCard and the DrainEstimator, whose
 * callbacks post new events back onto the same bus. The adapter is filled from onCreate onward but
 * is attached to the list only after the first layout, in its layout listener. onCreate marks the
 * manager as charging and registers on its bus, and onDestroy undoes both before tearing down the
 * cards, timer and dialog.
 */
package com.lanvavik.battery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanvavik.battery.estimate.DrainEstimator;
import com.lanvavik.battery.model.AdEstimate;
import com.lanvavik.battery.model.BaseEstimate;
import com.lanvavik.battery.model.BatteryLevelEstimate;
import com.lanvavik.battery.model.LevelRangeEstimate;
import com.lanvavik.battery.view.BatteryChargingBackgroundView;
import com.lanvavik.battery.view.SwipeBackLayout;
import com.lanvavik.battery.widget.BatteryTimeView;
import com.lanvavik.battery.widget.ClockView;
import com.lanvavik.common.view.EnhancedRecyclerView;
import com.lanvavik.common.prefs.PrefsHelper;
import com.lanvavik.report.ReportClient;
import com.lanvavik.fw.event.ApusEvent;
import com.lanvavik.fw.util.BitUtils;
import com.lanvavik.fw.util.DensityUtils;
import com.lanvavik.ui.CustomDialog;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.swipe.recycler.touch.SwipeableTouchListener;

import java.util.Iterator;
import java.util.List;

/**
 * Implements EstimateListener so drainEstimator can call back onChargeEstimate and
 * onDrainEstimate; onClick serves only the lock menu button.
 */
public class ChargingActivity extends Activity implements View.OnClickListener, DrainEstimator.EstimateListener {
    EnhancedRecyclerView cardList;
    ChargeCardAdapter cardAdapter;
    SwipeBackLayout swipeBackLayout;
    /**
     * Shared with the swipe and swipe-back callbacks, which read its isScrolling flag and its recyclerView
     * and callbacks.
     */
    ScrollTouchTracker touchTracker;
    /**
     * Card dimensions computed in the layout listener from the measured list; null until that first
     * layout has run.
     */
    ChargeCardLayout cardSizing;
    private ShimmerTextView unlockShimmerView;
    private Shimmer shimmerAnimator;
    /**
     * Inflated on the first toggleOverflowMenu call and null until then.
     */
    private View overflowMenu;
    /**
     * Created on the first overflow menu click, reused afterwards and
     * released in onDestroy.
     */
    ChargingDialog lockDialog;

    private ClockView clockView;
    private BatteryTimeView batteryTimeView;
    /**
     * Receives battery updates in onEventMainThread and reports back through onChargeEstimate and
     * onDrainEstimate.
     */
    private DrainEstimator drainEstimator;

    private View lockMenuButton;
    private BatteryChargingBackgroundView backgroundView;

    /**
     * Minimum vertical travel before an upward drag counts as a swipe: 5dp converted to pixels in
     * onCreate, e.g. 15px at a density of 3.
     */
    private int swipeThresholdPx;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, used as the origin for both the MOVE and the
     * UP test.
     */
    private float touchDownX;
    private float touchDownY;

    private View decorView;

    /**
     * Set in onStart and read in onStop to report how long the screen was visible.
     */
    private long visibleSinceMillis;

    /**
     * Watches the touches the card list dispatches and pulls in more ad cards on an upward drag.
     */
    private final EnhancedRecyclerView.DispatchTouchListener touchDispatchListener
            = new EnhancedRecyclerView.DispatchTouchListener() {
        @Override
        public void onDispatchTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownY = ev.getRawY();
                    touchDownX = ev.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float dy = ev.getRawY() - touchDownY;
                    final float dx = ev.getRawX() - touchDownX;
                    // Upward, mostly vertical and past the threshold: raw Y shrinks going up, so
                    // dy is negative. E.g. down at y=900 and moved to y=860 with dx=10 gives
                    // dy=-40, which passes a 15px threshold. The test runs on every MOVE, so one
                    // long drag may add several ads until canShowMoreCards fails or pollNextAd
                    // returns null.
                    if (Math.abs(dy) > Math.abs(dx)
                            && Math.abs(dy) > swipeThresholdPx
                            && dy < 0) {
                        if (canShowMoreCards()) {
                            AdEstimate estimate = ChargingManager.getInstance(getApplicationContext()).pollNextAd();
                            if (null != estimate) {
                                // With enforce true, whether showCard scrolls the list depends
                                // only on the cards already listed.
                                showCard(estimate, true);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    final float distanceY = ev.getRawY() - touchDownY;
                    final float distanceX = ev.getRawX() - touchDownX;
                    // Same upward-swipe test as in MOVE, checked once at release only to log the
                    // gesture; no card is added here.
                    if (distanceY < 0
                            && Math.abs(distanceY) > Math.abs(distanceX)
                            && Math.abs(distanceY) > swipeThresholdPx) {
                        ReportClient.log(2413);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marked charging first; onDestroy sets it back to false.
        final ChargingManager manager = ChargingManager.getInstance(this);
        manager.setChargingState(true);

        Intent intent = getIntent();
        if (null != intent) {
            // A missing extra defaults to 2. Only an entry_from of 1, as passed to start, asks the
            // manager for the next ad up front.
            int entryFrom = intent.getIntExtra("entry_from", 2);
            if (1 == entryFrom) {
                manager.requestNextAd();
            }
        }

        // Lets this window show above the lock screen and dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.charging_activity);
        decorView = getWindow().getDecorView();
        backgroundView = findViewById(R.id.chargingBackgroundView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and newer the decor view hides the navigation bar in sticky immersive mode
            // and lays content out under both bars.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        backgroundView.setSystemUiVisibility(backgroundView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        Window window = getWindow();
        // Window flags are gathered here and added in a single call after the KitKat check.
        int flags = 0;
        View view = backgroundView;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (view != null) {
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        } else {
            // Before Jelly Bean the per-view layout flags do not exist, so fullscreen layout is
            // requested through window flags instead.
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        }

        // When BitUtils.hasFlags(3, 4) is false, the background's top padding is replaced by 25dp
        // and its other paddings are kept.
        if (!BitUtils.hasFlags(3, 4) && view != null) view.setPadding(view.getPaddingLeft(), DensityUtils.dpToPx(view.getContext(), 25.0f), view.getPaddingRight(),
                view.getPaddingBottom());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION // 半透明导航栏
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS; // 半透明状态栏
        }

        window.addFlags(flags);

        // These two flags choose which bars have their translucency cleared and their color set to
        // transparent below.
        boolean paddingStatusBar = BitUtils.hasFlags(3, 1);
        boolean paddingNavBar = BitUtils.hasFlags(3, 2);

        // From API 20 the translucency is removed again for the chosen bars. Above KitKat the
        // window draws its own bar backgrounds, and the chosen bars get color 0, which is fully
        // transparent. The field and methods are looked up by reflection; any exception is
        // swallowed, and the flags set so far stay in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.systemUiVisibility = attributes.systemUiVisibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

                int clearFlags = (paddingStatusBar ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0)
                        | (paddingNavBar ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION : 0);
                window.clearFlags(clearFlags);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    window.addFlags(WindowManager.LayoutParams.class.getField("FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS").getInt(null));

                    if (paddingStatusBar) {
                        Window.class.getDeclaredMethod("setStatusBarColor", int.class).invoke(window, 0);
                    }

                    if (paddingNavBar) {
                        Window.class.getDeclaredMethod("setNavigationBarColor", int.class).invoke(window, 0);
                    }
                }
            } catch (Exception localException) {
            }
        }

        clockView = findViewById(R.id.ll_clock);
        cardList = findViewById(R.id.rv_card_list);
        cardAdapter = new ChargeCardAdapter(this);
        cardList.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        cardList.setLayoutManager(layoutManager);
        cardList.setHasFixedSize(false);
        // The adapter is attached only in the listener below, after the first layout, once the
        // list size is known. Cards added before then are held in cardAdapter.items.
        // It sizes the cards once the list has been measured and only then attaches the adapter. As
        // a one-shot listener it unregisters itself on its first useful run, and it does nothing
        // while cardList is null or the activity is finishing.
        cardList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (null != cardList && !isFinishing()) {
                    cardList.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    final int layoutHeight = cardList.getMeasuredHeight();
                    int cardHeight = getResources().getDimensionPixelOffset(R.dimen.battery_card_height);
                    // Card height is capped at the list height; e.g. a 300px dimension in a 250px list
                    // gives 250.
                    cardSizing = new ChargeCardLayout(cardList.getContext(), cardList.getMeasuredWidth(), Math.min(cardHeight, layoutHeight));
                    cardAdapter.layout = cardSizing;
                    cardList.setAdapter(cardAdapter);
                }
            }
        });
        unlockShimmerView = findViewById(R.id.ll_unlock_shimmer);
        shimmerAnimator = new Shimmer();
        shimmerAnimator.setDuration(2000L);
        shimmerAnimator.setStartDelay(500L);
        swipeBackLayout = findViewById(R.id.swipeBackLayout);
        swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        // This must follow the cardList assignment, because ScrollTouchTracker's constructor reads
        // cardList to add its scroll listener. The tracker is installed both as the list's
        // OnTouchListener and as its OnItemTouchListener.
        // The callbacks hold the swipe rules and release handling for the card list's
        // SwipeableTouchListener. getSwipeFlags allows a swipe only for an in-range position in
        // the attached adapter whose item type is not 0, 5 or -1, and never while touchTracker
        // reports scrolling. The swipe-back listener reuses it to test touch points.
        touchTracker = new ScrollTouchTracker(cardList, new SwipeableTouchListener.SwipeCallbacks() {
            @Override
            public int getSwipeFlags(int position) {
                if (position >= 0
                        && cardList != null
                        && cardList.getAdapter() == cardAdapter
                        && cardAdapter != null
                        && position < cardAdapter.getItemCount()
                        && cardAdapter.getItemViewType(position) != 0
                        && cardAdapter.getItemViewType(position) != 5
                        && cardAdapter.getItemViewType(position) != -1
                        && !touchTracker.isScrolling) {
                    return SwipeableTouchListener.Gesture.SWIPE;
                }
                return SwipeableTouchListener.Gesture.NONE;
            }

            @Override
            public void onItemsReleased(List<SwipeableTouchListener.SwipedItem> items) {
                for (SwipeableTouchListener.SwipedItem item : items) {
                    // Released positions outside 0 to itemCount-1 are skipped.
                    if (item.position >= cardAdapter.getItemCount() || item.position < 0) {
                        continue;
                    }

                    boolean adClicked = (cardAdapter != null && cardAdapter.getItemViewType(item.position) == 1);
                    if (adClicked) {
                        // A click on a type-1 card is logged and forwarded to the child carrying that
                        // fixed tag, or to the whole item view when no such child exists; other gestures
                        // are only logged.
                        if (SwipeableTouchListener.Gesture.CLICK == item.gesture) {
                            View itemView = item.view;
                            ReportClient.log(2361);

                            View buttonView = itemView.findViewWithTag("0987654321");
                            if (null != buttonView) {
                                itemView = buttonView;
                            }
                            itemView.callOnClick();
                        } else {
                            ReportClient.log(2362);
                        }
                    }

                    // Every released card is removed, whether it was clicked or swiped.
                    if (cardAdapter != null) {
                        cardAdapter.removeItem(item.position);
                    }
                }
            }
        });
        cardList.setOnTouchListener(touchTracker);
        // This listener tells the swipe-back layout whether a point lies over a swipeable card.
        // It answers isPointOnCard by mapping the point into the card list and asking the swipe
        // callbacks about the child under it.
        swipeBackLayout.setOnSwipeBackListener(new SwipeBackLayout.SwipeBackListener() {
            /**
             * Buffer reused for getLocationInWindow, so no array is allocated per query.
             */
            private int[] locationInWindow = new int[2];

            @Override
            public boolean isPointOnCard(int x, int y) {
                if (swipeBackLayout == null || cardList == null) {
                    return false;
                }

                // x and y are treated as window coordinates, and subtracting the list's window origin
                // gives list-local ones; e.g. (200, 900) with the list at (0, 300) becomes (200, 600).
                cardList.getLocationInWindow(locationInWindow);
                int localX = x - locationInWindow[0];
                int localY = y - locationInWindow[1];

                if (null != touchTracker) {
                    SwipeableTouchListener listener = touchTracker;
                    View child = listener.recyclerView.findChildViewUnder(localX, localY);
                    if (child != null) {
                        int position = listener.recyclerView.getChildAdapterPosition(child);
                        if (listener.callbacks != null
                                && listener.callbacks.getSwipeFlags(position) != SwipeableTouchListener.Gesture.NONE) {
                            return true;
                        }
                    }
                }

                return false;
            }
        });
        cardList.addOnItemTouchListener(touchTracker);
        batteryTimeView = findViewById(R.id.btv_battery_time);
        lockMenuButton = findViewById(R.id.charge_screen_lock_menu);
        lockMenuButton.setOnClickListener(this);

        cardList.setOnDispatchTouchEvent(touchDispatchListener);

        // The monitor's last estimate seeds the cards and views before any event arrives. It must
        // be non-null, because applyChargingState below calls isCharging on it.
        BatteryLevelEstimate lastBatteryLevelEstimate = manager.detector.stats;
        refreshBattery(lastBatteryLevelEstimate);

        // Set as the estimator's listener so its results come back through onChargeEstimate and
        // onDrainEstimate.
        drainEstimator = new DrainEstimator(getApplicationContext());
        drainEstimator.listener = this;
        // The last known level and plug, so that no estimate is made for level -1.
        drainEstimator.batteryLevel = lastBatteryLevelEstimate.level;
        drainEstimator.plugged = lastBatteryLevelEstimate.plugged;

        // Registration is what lets onEventMainThread receive events; onDestroy unregisters.
        manager.bus.register(this);

        applyChargingState(lastBatteryLevelEstimate);

        swipeThresholdPx = DensityUtils.dpToPx(getBaseContext(), 5.0f);

        manager.refreshAds();
    }

    /**
     * Asks the estimator for a charge estimate while charging and for a drain estimate otherwise.
     * state must be non-null, since isCharging is called on it without a check.
     */
    private void applyChargingState(BatteryLevelEstimate state) {
        if (state.isCharging()) {
            if (drainEstimator != null) {
                drainEstimator.notifyChargeEstimate();
            }
        } else {
            if (drainEstimator != null) {
                drainEstimator.notifyDrainEstimate();
            }
        }
    }

    /**
     * overridePendingTransition(0, 0) right after finish turns off the closing animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The first call inflates the menu and adds it, visible, at the top right, 48dp down and 8dp
     * in. Later calls only flip it between VISIBLE and GONE. The menu's own click listener calls
     * this to hide it.
     */
    final void toggleOverflowMenu() {
        if (overflowMenu == null) {
            LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.charge_overflow_menu, null);
            // Handles clicks on the overflow menu: it hides the menu again and, unless the activity is
            // finishing, shows the lock dialog. The dialog is created on first use with outside-touch cancel
            // turned off and reused afterwards.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleOverflowMenu();

                    if (!isFinishing()) {
                        if (lockDialog == null) {
                            lockDialog = new ChargingDialog(ChargingActivity.this);
                            lockDialog.setCanceledOnTouchOutside(false);
                        }
                        CustomDialog.showDialog(lockDialog);
                        ReportClient.log(2388);
                    }
                }
            });
            overflowMenu = layout;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.topMargin = DensityUtils.dpToPx(this, 48.0f);
            params.rightMargin = DensityUtils.dpToPx(this, 8.0f);
            backgroundView.addView(overflowMenu, params);
            // the background view hides registered views on outside touches
            if (overflowMenu != null && !backgroundView.dismissViews.contains(overflowMenu)) {
                backgroundView.dismissViews.add(overflowMenu);
            }
        } else if (overflowMenu.getVisibility() == View.VISIBLE) {
            overflowMenu.setVisibility(View.GONE);
        } else {
            overflowMenu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The ticker gets its listener back here because onStop clears it; this start pairs with
        // the stop in onStop.
        ClockView clock = clockView;
        clock.ticker.setOnTimeChangeListener(clock.timeChangeListener);
        clock.ticker.start();
        visibleSinceMillis = System.currentTimeMillis();
        ReportClient.log(2357);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        if (shimmerAnimator != null && !shimmerAnimator.isAnimating()) {
            // start waits for the view's set-up when it has not been laid out yet.
            shimmerAnimator.start(unlockShimmerView);
        }
        // Any exception from the estimator's refresh is dropped, so resuming never fails on it.
        try {
            drainEstimator.refresh();
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopUnlockShimmer();

        if (unlockShimmerView != null) {
            unlockShimmerView.setShimmering(false);
        }

        if (null != backgroundView) {
            backgroundView.stopCharging();
        }

        ReportClient.log(2358);
    }

    /**
     * Runs from both onPause and onDestroy; a second call in a row finds nothing animating and
     * does nothing.
     */
    private void stopUnlockShimmer() {
        if (shimmerAnimator != null && shimmerAnimator.isAnimating()) {
            shimmerAnimator.cancel();
        }
    }

    /**
     * Dispatches bus events by id. 3000001 to 3000003 and 3000014 carry a BatteryLevelEstimate.
     * 3000009 and 3000010 are the estimator results posted by onChargeEstimate and
     * onDrainEstimate. 3000008 brings an AdEstimate to show, and 3000011 and 3000012 drive the
     * time view. Other ids are ignored.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ApusEvent event) {
        switch (event.id) {
            // 3000001 and 3000002 differ only in which estimate they request before refreshing
            // with the event's BatteryLevelEstimate.
            case 3000001:
                if (drainEstimator != null) {
                    drainEstimator.notifyChargeEstimate();
                }
                updateBatteryFromEvent(event);
                break;

            case 3000002:
                if (drainEstimator != null) {
                    drainEstimator.notifyDrainEstimate();
                }
                updateBatteryFromEvent(event);
                break;

            case 3000003: {
                // Level, status and plugged are copied into the estimator, which then
                // estimates charge while charging below 100 and drain otherwise. Each estimate
                // needs estimator and provider and runs only when the level differs from the last one
                // handled. E.g. charging at 57 right after 57 is skipped, while 58 runs and stores
                // 58.
                BatteryLevelEstimate batteryLevelEstimate = (BatteryLevelEstimate) event.data;
                if (batteryLevelEstimate != null) {
                    backgroundView.updateBatteryStatus(batteryLevelEstimate);

                    if (drainEstimator != null) {
                        DrainEstimator estimator = drainEstimator;
                        int level = batteryLevelEstimate.level;
                        int status = batteryLevelEstimate.status;
                        int plugged = batteryLevelEstimate.plugged;
                        estimator.batteryLevel = level;
                        estimator.status = status;
                        estimator.plugged = plugged;
                        if (status == BatteryManager.BATTERY_STATUS_CHARGING && level < 100) {
                            if (estimator.estimator != null && estimator.provider != null && estimator.chargeLevel != level) {
                                estimator.startChargeUpdates(level);
                                estimator.chargeLevel = level;
                            }
                        } else if (estimator.estimator != null && estimator.provider != null && estimator.lastLevel != level) {
                            estimator.startDrainUpdates(level);
                            estimator.lastLevel = level;
                        }
                    }
                }
                updateBatteryFromEvent(event);
                // This event's data must be non-null, because applyChargingState calls isCharging
                // on it.
                applyChargingState(batteryLevelEstimate);
                break;
            }

            case 3000008: {
                AdEstimate estimate = (AdEstimate) event.data;
                // Each ad shown this way increments the stored show count in the ch_batt
                // preferences and records the current time.
                showCard(estimate, false);

                Context context = getApplicationContext();
                int showCount = PrefsHelper.getInt("ch_batt", context, "sp_key_battery_locker_ads_show_count");
                showCount++;
                PrefsHelper.setInt("ch_batt", context, "sp_key_battery_locker_ads_show_count", showCount);

                PrefsHelper.setLong("ch_batt", context, "sp_key_battery_locker_ads_previous_time", System.currentTimeMillis());
                break;
            }

            case 3000009: {
                // data must be a Long; the cast unboxes it.
                long chargeUntil = (Long) event.data;
                ChargingManager manager = ChargingManager.getInstance(this);
                // Works on the manager's shared last estimate. status is set to charging only for
                // the update call and then restored, while lastChangeMs keeps chargeUntil.
                BatteryLevelEstimate estimate = manager.detector.stats;
                estimate.lastChangeMs = chargeUntil;
                int oldStatus = estimate.status;
                estimate.status = BatteryManager.BATTERY_STATUS_CHARGING;
                batteryTimeView.update(estimate);
                estimate.status = oldStatus;
                break;
            }

            case 3000010: {
                LevelRangeEstimate estimate = (LevelRangeEstimate) event.data;
                showCard(estimate, false);
                break;
            }

            case 3000011:
                batteryTimeView.reset();
                break;

            case 3000012: {
                long unknownUntil = (Long) event.data;
                batteryTimeView.showEstimate(true, unknownUntil);
                break;
            }

            case 3000014: {
                BatteryLevelEstimate estimate = (BatteryLevelEstimate) event.data;
                // Only while charging: removal of 3 and 2 is scheduled, and then the battery card
                // is refreshed.
                if (estimate != null && estimate.isCharging()) {
                    cardAdapter.scheduleRemove(3);
                    cardAdapter.scheduleRemove(2);
                    refreshBattery(estimate);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * event.data must be a BatteryLevelEstimate or null; refreshBattery handles null.
     */
    private void updateBatteryFromEvent(ApusEvent event) {
        BatteryLevelEstimate estimate = (BatteryLevelEstimate) event.data;
        refreshBattery(estimate);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the clock and drops its listener; onStart restores both.
        ClockView clock = clockView;
        clock.ticker.stop();
        clock.ticker.setOnTimeChangeListener(null);

        long endTimeMillis = System.currentTimeMillis();
        long visibleTimeMillis = endTimeMillis - visibleSinceMillis;
        // Visible time is logged in whole seconds, truncated, so 90,500 ms logs 90. Nothing is
        // logged if no time passed or the clock moved backward.
        if (visibleTimeMillis > 0) {
            ReportClient.logValue(2371, (int) (visibleTimeMillis / 1000));

            ReportClient.log(2374);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ReportClient.log(2363);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes onCreate's charging state and bus registration first, so no further events reach
        // the views being torn down.
        ChargingManager manager = ChargingManager.getInstance(this);
        manager.setChargingState(false);
        manager.bus.unregister(this);
        stopUnlockShimmer();
        // Detaching the adapter and nulling cardList makes the cardList null checks in
        // the layout, swipe and swipe-back listeners return early from now on.
        if (cardList != null) {
            cardList.setAdapter(null);
            cardList = null;
        }
        DrainEstimator estimator = drainEstimator;
        if (estimator.provider != null) {
            estimator.provider.clearCallbacks();
        }
        if (cardAdapter != null) {
            ChargeCardAdapter adapter = cardAdapter;
            if (adapter.items != null) {
                // Walking from the last index down keeps the indices still to visit valid as
                // removeCard takes cards away.
                for (int index = adapter.items.size() - 1; index >= 0; index--) {
                    adapter.removeFromStore(adapter.items.get(index));
                }
            }
            if (adapter.statusView != null) {
                adapter.statusView.release();
            }
        }

        if (null != lockDialog) {
            lockDialog.dismissSafely();
        }
    }

    /**
     * Keeps the battery card in step with status. Statuses 1, 2 and 5 (BatteryManager's unknown,
     * charging and full) add the card or update it in place, and 3 and 4 schedule removal of 0.
     * Only a newly added card sets scroll2top, which scrolls the list to 0. The background and
     * time views are updated in every case, even with null.
     */
    private void refreshBattery(BatteryLevelEstimate batteryLevelEstimate) {
        boolean scroll2top = true;
        if (cardAdapter != null) {
            ChargeCardAdapter adapter = cardAdapter;
            if (batteryLevelEstimate != null) {
                switch (batteryLevelEstimate.status) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                    case BatteryManager.BATTERY_STATUS_FULL:
                        if (!adapter.hasCard()) {
                            // Any kind-0 item is dropped first, so at most one stays in the list.
                            adapter.removeKind(0);
                            adapter.items.addFirst(batteryLevelEstimate);
                            if (adapter.items.size() == 1) {
                                // first card: add the footer card along with it
                                adapter.removeKind(5);
                                // Messages and callbacks posted with placeholderToken are cancelled
                                // before the footer is inserted again.
                                adapter.handler.removeCallbacksAndMessages(adapter.placeholderToken);
                                adapter.items.add(1, adapter.placeholder);
                                // A single range notification covers both new rows, at positions 0
                                // and 1.
                                adapter.notifyItemRangeInserted(0, 2);
                                break;
                            }
                            adapter.notifyItemInserted(0);
                            break;
                        }
                        // An existing battery card is updated in place, and no scroll to 0
                        // follows.
                        adapter.addItem(batteryLevelEstimate);
                        scroll2top = false;
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        adapter.scheduleRemove(0);
                        scroll2top = false;
                        break;
                    default:
                        scroll2top = false;
                        break;
                }
            } else {
                scroll2top = false;
            }
            if (scroll2top) {
                cardList.smoothScrollToPosition(0);
            }
        }
        backgroundView.updateBatteryStatus(batteryLevelEstimate);

        batteryTimeView.update(batteryLevelEstimate);
    }

    /**
     * Launches the screen from any context; FLAG_ACTIVITY_NEW_TASK is required when the context is
     * not an Activity. Failures are swallowed, and the launch is logged only if startActivity
     * returned normally.
     */
    public static void start(Context context, int entryFrom) {
        try {
            Intent intent = new Intent(context, ChargingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("entry_from", entryFrom);
            context.startActivity(intent);

            ReportClient.log(2356);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * First classifies the cards already listed, ignoring kinds 0 and 5. No such card gives
     * cardType 2, exactly one of kind 1 gives 3, exactly one of another kind gives 4, and two or
     * more give 1; e.g. kinds 0, 5 and 1 give 3. The estimate is then appended, after removing any
     * card of its kind, unless it is already present or is of kind 5.
     */
    private void showCard(BaseEstimate estimate, boolean enforce) {
        int estimateType = estimate.kind();
        if (cardAdapter != null) {
            Iterator<BaseEstimate> it = cardAdapter.items.iterator();
            int sourceType = -1;
            int cardType;
            while (true) {
                if (!it.hasNext()) {
                    if (sourceType == 1) {
                        cardType = 3;
                    } else if (sourceType != -1) {
                        cardType = 4;
                    } else {
                        cardType = 2;
                    }
                    break;
                }
                int type = it.next().kind();
                if (type == 0 || type == 5) {
                    continue;
                }
                if (sourceType != -1) {
                    cardType = 1;
                    break;
                }
                sourceType = type;
            }

            ChargeCardAdapter adapter = cardAdapter;
            if (!adapter.hasCard(estimate) && estimate.kind() != 5) {
                adapter.removeKind(estimate.kind());
                adapter.items.add(estimate);
                adapter.notifyItemInserted(adapter.items.size() - 1);
                adapter.updatePlaceholder();
            }
            // && binds tighter than ||, so either group alone triggers the call. The first group
            // is a card other than kind 0 or 5 arriving unforced with no room for more ads; the
            // second is the earlier cards not being a case 2 or 3.
            if (estimateType != 5 && estimateType != 0 && !enforce && !canShowMoreCards()
                    || cardType != 3 && cardType != 2) {
                cardList.smoothScrollToPosition(cardAdapter.getItemCount() - 1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only the lock menu button uses this listener; it toggles the overflow menu and logs the
        // click.
        if (id == R.id.charge_screen_lock_menu) {
            toggleOverflowMenu();
            ReportClient.log(2364);
        }
    }

    /**
     * Estimator callback that reposts its value as event 3000009 on the manager's bus for
     * onEventMainThread.
     */
    @Override
    public void onChargeEstimate(long unknownUntil) {
        ChargingManager.getInstance(null).bus.post(
                new ApusEvent(3000009, unknownUntil));
    }

    /**
     * Packs the range into a LevelRangeEstimate: start level from maxBatteryLevel, end level from
     * minBatteryLevel, and times from minTime and maxTime. It is posted as 3000010 and ends in
     * showCard.
     */
    @Override
    public void onDrainEstimate(long maxTime,
                                long maxBatteryLevel,
                                long minBatteryLevel,
                                long minTime) {

        LevelRangeEstimate lre = new LevelRangeEstimate();
        lre.startLevel = maxBatteryLevel;
        lre.minMs = minTime;
        lre.endLevel = minBatteryLevel;
        lre.maxMs = maxTime;

        ChargingManager.getInstance(null).bus.post(
                new ApusEvent(3000010, lre));
    }

    /**
     * True while the adapter's ad card count is below LockerSettings.maxCardAds; e.g. 2 shown with
     * a maximum of 3 still allows one more.
     */
    private boolean canShowMoreCards() {
        int cardCount = cardAdapter.adCount;
        LockerSettings.getInstance(getApplicationContext());
        return cardCount < LockerSettings.maxCardAds(this);
    }

    /**
     * Tracks whether the card list scrolls during a touch so the swipe callbacks can refuse swipes
     * then. isScrolling turns true when the scroll state is not idle while a finger is down,
     * whichever of the scroll listener or onTouch sees it first. It is cleared on UP or CANCEL.
     */
    final class ScrollTouchTracker extends SwipeableTouchListener implements View.OnTouchListener {
        private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollState = newState;
                if (newState != RecyclerView.SCROLL_STATE_IDLE && touchActive) {
                    isScrolling = true;
                }
            }
        };

        private boolean touchActive;

        public int scrollState;

        public boolean isScrolling;

        public ScrollTouchTracker(RecyclerView rv, SwipeableTouchListener.SwipeCallbacks callbacks) {
            super(rv, callbacks);
            // Reads the activity's cardList rather than rv, so the tracker must be built after
            // cardList is set.
            cardList.addOnScrollListener(scrollListener);
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    touchActive = true;
                    if (scrollState != RecyclerView.SCROLL_STATE_IDLE && !isScrolling) {
                        isScrolling = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchActive = false;
                    isScrolling = false;
                    break;
                default:
                    break;
            }

            // Returning false leaves the event unconsumed, so the list still receives it.
            return false;
        }
    }
}
