/*
 * The charging screen's clock: the time in large type over the date. ticker fires
 * timeChangeListener on every minute tick and on time or time-zone changes, between start and
 * stop; the activity hands it the listener in onStart and takes it away in onStop.
 */
package com.lanvavik.battery.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ClockView extends LinearLayout {
    public final Ticker ticker;
    public final Ticker.OnTimeChangeListener timeChangeListener = new Ticker.OnTimeChangeListener() {
        @Override
        public void onTimeChanged() {
            updateTime();
        }
    };
    private final TextView timeView;
    private final TextView dateView;

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        ticker = new Ticker(context);
        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
        addView(timeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        dateView = new TextView(context);
        dateView.setTextColor(Color.WHITE);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(dateView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        updateTime();
    }

    void updateTime() {
        long now = System.currentTimeMillis();
        timeView.setText(DateFormat.format(DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "h:mm", now));
        dateView.setText(DateFormat.format("EEEE, MMMM d", now));
    }

    /**
     * Listens for the system's minute ticks while started and reports each to its listener.
     */
    public static final class Ticker extends BroadcastReceiver {
        public interface OnTimeChangeListener {
            void onTimeChanged();
        }

        private final Context context;
        private OnTimeChangeListener listener;
        private boolean started;

        Ticker(Context context) {
            this.context = context;
        }

        public void setOnTimeChangeListener(OnTimeChangeListener listener) {
            this.listener = listener;
        }

        /**
         * Reports the current time at once and then on every tick.
         */
        public void start() {
            if (!started) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                context.registerReceiver(this, filter);
                started = true;
            }
            onReceive(context, null);
        }

        public void stop() {
            if (started) {
                context.unregisterReceiver(this);
                started = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                listener.onTimeChanged();
            }
        }
    }
}
