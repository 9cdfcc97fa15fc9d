/*
 * Battery history tracker driven by BatteryMonitor. BatteryMonitor opens and closes level
 * segments (start/end level and time) on the main thread; computeDrain turns a closed segment into
 * a time per percent, kept as charge or drain history in preferences. Requests on the handler's
 * looper (4 init, 5 start with the level in arg1, 6 stop with the level in arg1) answer through
 * LevelCallback with the time left to charge, and through DrainCallback with the time the level
 * lasts at the average and at the fastest recorded drain. Without history both answer -1.
 */
package com.lanvavik.battery.estimate.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public final class EstimateCallbacks {
    private static final String PREFS = "battery_estimate";
    private static final int HISTORY_SIZE = 10;

    public interface DrainCallback {
        void onEstimate(long predictMs, long levelTimeMs);
    }

    public interface LevelCallback {
        void onEstimate(long chargeMs);
    }

    public Handler handler;
    public boolean screenOn = true;
    public int state = -1;
    public int lastLevel = -1;
    public int lastPlugged = -1;
    public int startLevel = -1;
    public int endLevel = -1;
    public long startTime;
    public long endTime;
    public DrainCallback drainCallback;
    public LevelCallback levelCallback;

    private final SharedPreferences prefs;
    private final List<Long> chargeHistory = new ArrayList<>();
    private final List<Long> drainHistory = new ArrayList<>();
    private boolean loaded;

    public EstimateCallbacks(Context context, Looper looper) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case BatteryMonitor.EVENT_INIT:
                        load();
                        break;
                    case BatteryMonitor.EVENT_START_TRACK:
                        notifyCharge(msg.arg1);
                        break;
                    case BatteryMonitor.EVENT_STOP_TRACK:
                        notifyDrain(msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        };
        handler.sendEmptyMessage(BatteryMonitor.EVENT_INIT);
    }

    /**
     * Closes the open segment: its time per percent joins the charge history when it was charging,
     * the drain history otherwise. The segment is cleared either way.
     */
    public void computeDrain() {
        int levels = endLevel - startLevel;
        long time = endTime - startTime;
        if (startLevel != -1 && endLevel != -1 && time > 0) {
            if (state == BatteryManager.BATTERY_STATUS_CHARGING && levels > 0) {
                record(chargeHistory, "charge", time / levels);
            } else if (state != BatteryManager.BATTERY_STATUS_CHARGING && levels < 0) {
                record(drainHistory, "drain", time / -levels);
            }
        }
        startLevel = -1;
        endLevel = -1;
    }

    /**
     * Reports fresh estimates for the last level to both callbacks.
     */
    public void computeLevel() {
        if (lastLevel >= 0) {
            handler.obtainMessage(BatteryMonitor.EVENT_START_TRACK, lastLevel, 0).sendToTarget();
            handler.obtainMessage(BatteryMonitor.EVENT_STOP_TRACK, lastLevel, 0).sendToTarget();
        }
    }

    void notifyCharge(int level) {
        LevelCallback callback = levelCallback;
        if (callback != null) {
            long perPercent = average(chargeHistory);
            callback.onEstimate(perPercent > 0 ? perPercent * (100 - level) : -1);
        }
    }

    void notifyDrain(int level) {
        DrainCallback callback = drainCallback;
        if (callback != null) {
            long perPercent = average(drainHistory);
            long fastest = fastest(drainHistory);
            callback.onEstimate(perPercent > 0 ? perPercent * level : -1, fastest > 0 ? fastest * level : -1);
        }
    }

    private synchronized void record(List<Long> history, String key, long perPercent) {
        load();
        history.add(perPercent);
        while (history.size() > HISTORY_SIZE) {
            history.remove(0);
        }
        StringBuilder sb = new StringBuilder();
        for (Long value : history) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        prefs.edit().putString(key, sb.toString()).apply();
    }

    private synchronized long average(List<Long> history) {
        load();
        if (history.isEmpty()) {
            return -1;
        }
        long sum = 0;
        for (Long value : history) {
            sum += value;
        }
        return sum / history.size();
    }

    private synchronized long fastest(List<Long> history) {
        load();
        long min = -1;
        for (Long value : history) {
            if (min == -1 || value < min) {
                min = value;
            }
        }
        return min;
    }

    private synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        read(chargeHistory, prefs.getString("charge", ""));
        read(drainHistory, prefs.getString("drain", ""));
    }

    private static void read(List<Long> history, String saved) {
        for (String value : saved.split(",")) {
            if (!value.isEmpty()) {
                history.add(Long.parseLong(value));
            }
        }
    }
}
