/*
 * Feeds battery and screen broadcasts into an EstimateCallbacks tracker. The battery receiver runs
 * a state machine that opens and closes level segments (start/end level and time) and calls
 * computeDrain and computeLevel when the charge state changes. The screen receiver flags screen
 * state and, through MonitorHandler on the main looper, delays re-registering or unregistering the
 * battery receiver. The receiver stays registered while charging. Public methods post start and
 * stop commands to the tracker's own handler or clear its callbacks.
 */
package com.lanvavik.battery.estimate.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvavik.worker.AppEnvironment;

/**
 * Watches battery and screen broadcasts and forwards them to EstimateCallbacks
 */
public final class BatteryMonitor {
    // Messages of the monitor handler
    private static final int MSG_REGISTER_BATTERY = 0;
    /**
     * MonitorHandler message codes. The EVENT_ codes go to tracker.handler instead.
     */
    private static final int MSG_UNREGISTER_BATTERY = 1;

    // Messages of the tracker handler
    static final int EVENT_INIT = 4;
    public static final int EVENT_START_TRACK = 5;
    public static final int EVENT_STOP_TRACK = 6;

    // Battery state tracker
    EstimateCallbacks tracker = null;
    // Whether the battery receiver is registered
    boolean registered = false;
    // Last battery status
    int status = BatteryManager.BATTERY_STATUS_UNKNOWN;

    // 屏幕上下电
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Screen on cancels any pending register or unregister, so only the latest screen
                // change acts. The receiver is re-registered after 3 s if it is missing, so quick
                // toggles do not churn registration.
                if (handler != null) {
                    handler.removeMessages(MSG_REGISTER_BATTERY);
                    handler.removeMessages(MSG_UNREGISTER_BATTERY);
                    if (!registered) {
                        handler.sendEmptyMessageDelayed(MSG_REGISTER_BATTERY, 3000L);
                    }
                }
                if (tracker != null) {
                    tracker.screenOn = true;
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen off schedules unregistering after 5 s. MonitorHandler skips it if the
                // last status was charging.
                if (handler != null) {
                    handler.removeMessages(MSG_REGISTER_BATTERY);
                    handler.removeMessages(MSG_UNREGISTER_BATTERY);
                    if (registered) {
                        handler.sendEmptyMessageDelayed(MSG_UNREGISTER_BATTERY, 5000L);
                    }
                }
                if (tracker != null) {
                    // While discharging, screen off closes the screen-on drain segment, because
                    // discharge levels are only tracked with the screen on.
                    tracker.screenOn = false;
                    // do drain after screen off
                    if (tracker.state == BatteryManager.BATTERY_STATUS_DISCHARGING
                            || tracker.state == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                        tracker.computeDrain();
                        tracker.computeLevel();
                    }
                }
            } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                if (tracker != null) {
                    // After a clock change, drain is recomputed only if a segment is being timed
                    // (screen on or charging). The level is always recomputed.
                    if (tracker.screenOn || (tracker.state == BatteryManager.BATTERY_STATUS_CHARGING)) {
                        tracker.computeDrain();
                    }
                    tracker.computeLevel();
                }
            }
        }
    };

    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (!Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                return;
            }

            // Update latest battery properties
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 45);
            // Missing extras default to not charging, AC plug and level 45.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);

            // Stored before the tracker check, so MonitorHandler can keep the receiver while
            // charging even without a tracker.
            BatteryMonitor.this.status = status;
            if (tracker == null) {
                return;
            }
            // A state of -1 means uninitialized. This broadcast only seeds state, plug and level
            // at the end.
            if (tracker.state == -1) {
                // uninitialized, will do nothing
            } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                // When discharging turns into charging, the segment closes at the new level if it
                // changed. Drain is computed only when the screen is on. A charging segment then
                // starts at this level.
                if (tracker.state == BatteryManager.BATTERY_STATUS_DISCHARGING
                        || tracker.state == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                    if (tracker.lastLevel != level) {
                        tracker.endLevel = level;
                        tracker.endTime = System.currentTimeMillis();
                    }
                    if (tracker.screenOn) {
                        tracker.computeDrain();
                    }
                    tracker.computeLevel();
                    if (tracker.lastLevel != level) {
                        tracker.startLevel = level;
                        tracker.startTime = System.currentTimeMillis();
                    }
                } else if (tracker.state == BatteryManager.BATTERY_STATUS_CHARGING) {
                    // A plug change while charging closes the current segment and starts another
                    // one at this level.
                    if (tracker.lastPlugged != plugged) {
                        // 插头变化
                        if (tracker.lastLevel != level) {
                            tracker.endLevel = level;
                            tracker.endTime = System.currentTimeMillis();
                        }
                        tracker.computeDrain();
                        tracker.computeLevel();
                        if (tracker.lastLevel != level) {
                            tracker.startLevel = level;
                            tracker.startTime = System.currentTimeMillis();
                        }
                    } else {
                        if (tracker.lastLevel != level) {
                            // A startLevel of -1 means no segment is open. The first level change
                            // opens one, and later changes move its end.
                            if (tracker.startLevel == -1) {
                                // 充电开始后第一次电量变化
                                tracker.startLevel = level;
                                tracker.startTime = System.currentTimeMillis();
                            } else {
                                tracker.endLevel = level;
                                tracker.endTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                // When charging turns to full, the charge segment is closed and computed.
                if (tracker.state == BatteryManager.BATTERY_STATUS_CHARGING) {
                    if (tracker.lastLevel != level) {
                        tracker.endLevel = level;
                        tracker.endTime = System.currentTimeMillis();
                    }
                    tracker.computeDrain();
                    tracker.computeLevel();
                }
            } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING
                    || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                // When full turns to discharging, only a new segment starts. Nothing is computed
                // for the full period.
                if (tracker.state == BatteryManager.BATTERY_STATUS_FULL) {
                    tracker.startLevel = level;
                    tracker.startTime = System.currentTimeMillis();
                } else if (tracker.state == BatteryManager.BATTERY_STATUS_CHARGING) {
                    if (tracker.lastLevel != level) {
                        tracker.endLevel = level;
                        tracker.endTime = System.currentTimeMillis();
                    }
                    // Record this event before switch to discharge
                    tracker.computeDrain();
                    tracker.computeLevel();
                    if (tracker.lastLevel != level) {
                        tracker.startLevel = level;
                        tracker.startTime = System.currentTimeMillis();
                    }
                } else if (tracker.state == BatteryManager.BATTERY_STATUS_DISCHARGING
                        || tracker.state == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                    // With steady discharge, level changes are tracked only while the screen is
                    // on.
                    if (tracker.screenOn) {
                        if (tracker.lastLevel != level) {
                            if (tracker.startLevel == -1) {
                                // 第一次放电部分
                                tracker.startLevel = level;
                                tracker.startTime = System.currentTimeMillis();
                            } else {
                                // 多次放电部分
                                tracker.endLevel = level;
                                tracker.endTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
            }

            // Recorded last, because every comparison above must see the previous state, plug and
            // level.
            tracker.state = status;
            tracker.lastPlugged = plugged;
            tracker.lastLevel = level;
        }
    };
    /**
     * Field initializers run before the constructor body, so context and handler exist when it
     * registers receivers.
     */
    Context context = AppEnvironment.getContext();
    MonitorHandler handler = new MonitorHandler(Looper.getMainLooper());

    public BatteryMonitor() {
        // The tracker runs on the worker looper, while receivers and MonitorHandler run on the
        // main thread.
        tracker = new EstimateCallbacks(context.getApplicationContext(), AppEnvironment.getWorker().getLooper());

        // register battery changed message
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(batteryReceiver, filter);
        // The battery receiver starts registered. Screen and time receivers are registered once
        // here.
        registered = true;

        // 屏幕上下电及时间变化
        IntentFilter screen = new IntentFilter();
        screen.addAction(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(screenReceiver, screen);
    }

    /**
     * Drops any queued start and puts a new one at the front of the tracker's queue, with from as
     * arg1. Returns true whenever a tracker exists, even if its handler is null.
     */
    public final boolean startTracking(final int from) {
        boolean res = false;
        if (tracker != null) {
            if (tracker.handler != null) {
                tracker.handler.removeMessages(EVENT_START_TRACK);
                // inner push the update message at front of worker queue
                tracker.handler.sendMessageAtFrontOfQueue(tracker.handler.obtainMessage(EVENT_START_TRACK, from, 0));
            }
            res = true;
        }
        return res;
    }

    /**
     * Same as startTracking, but for the stop message.
     */
    public final boolean pauseTracking(final int from) {
        boolean res = false;
        if (tracker != null) {
            if (tracker.handler != null) {
                tracker.handler.removeMessages(EVENT_STOP_TRACK);
                // inner push the update message at front of worker queue
                tracker.handler.sendMessageAtFrontOfQueue(tracker.handler.obtainMessage(EVENT_STOP_TRACK, from, 0));
            }
            res = true;
        }
        return res;

    }

    public final boolean setListeners(EstimateCallbacks.DrainCallback drainListener,
                                      EstimateCallbacks.LevelCallback levelListener) {
        if (tracker != null) {
            tracker.drainCallback = drainListener;
            tracker.levelCallback = levelListener;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cancels queued init, start and stop messages and drops both listeners. The receivers stay
     * registered.
     */
    public final void clearCallbacks() {
        if (tracker != null) {
            if (tracker.handler != null) {
                tracker.handler.removeMessages(EVENT_INIT);
                tracker.handler.removeMessages(EVENT_START_TRACK);
                tracker.handler.removeMessages(EVENT_STOP_TRACK);
            }
            tracker.drainCallback = null;
            tracker.levelCallback = null;
        }
    }

    /**
     * Registers or unregisters the battery receiver on the main thread
     */
    private final class MonitorHandler extends Handler {
        public MonitorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_BATTERY:
                    // Only registers if not already registered, so a receiver is never registered
                    // twice.
                    if (!registered) {
                        registered = true;
                        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                        context.registerReceiver(batteryReceiver, filter);
                    }
                    break;
                case MSG_UNREGISTER_BATTERY:
                    // Keeps receiving broadcasts while charging, so charge segments continue with
                    // the screen off. The try covers unregistering a receiver that is not
                    // registered.
                    if (registered && status != BatteryManager.BATTERY_STATUS_CHARGING) {
                        registered = false;
                        try {
                            context.unregisterReceiver(batteryReceiver);
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
