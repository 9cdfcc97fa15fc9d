/*
 * Runs every message on the main looper and turns the codes that ChargeMonitor and ChargeScheduler
 * post into actions. 256 asks the ad manager for an ad, with arg1 passed on as its argument. 257
 * sends obj as a bus event, 258 dismantles the current ad loader, 259 opens the charging screen
 * and 260 checks the foreground app.
 */
package com.lanvavik.battery;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvavik.report.ReportClient;
import com.lanvavik.battery.ads.NativeAdLoader;
import com.lanvavik.fw.event.ApusEvent;

public final class MessageHandler extends Handler {
    private ChargeMonitor monitor;

    public MessageHandler(ChargeMonitor monitor) {
        // Binding to the main looper means each case runs on the UI thread, whichever thread
        // posted the message.
        super(Looper.getMainLooper());
        this.monitor = monitor;
    }

    @Override
    public final void handleMessage(Message msg) {
        ChargingManager director = ChargingManager.getInstance(null);
        switch (msg.what) {
            case 256:
                this.monitor.adManager.requestAd(msg.arg1);
                return;
            case 257:
                director.bus.post(new ApusEvent(3000008, msg.obj));
                return;
            case 258: {
                // ChargeMonitor schedules this five seconds after its active count reaches zero.
                // It stops the loader's queued work and releases its container, and reports and
                // signals a clear only when a load is still running. It then drops the listener
                // and the loader reference.
                ChargingAdManager adManager = this.monitor.adManager;
                if (adManager.adLoader != null) {
                    NativeAdLoader adLoader = adManager.adLoader;
                    if (adLoader.handler != null) {
                        adLoader.handler.removeCallbacksAndMessages(null);
                    }
                    if (adLoader.adContainer != null) {
                        adLoader.adContainer.release();
                    }
                    if (adLoader.loading) {
                        ReportClient.log(9127);
                        if (adLoader.callback != null) {
                            adLoader.callback.onAdCleared();
                        }
                    }
                    adManager.adLoader.setListener(null);
                    adManager.adLoader = null;
                    return;
                }
                return;
            }
            case 259:
                ChargingActivity.start(director.context, 2);
                return;
            case 260:
                this.monitor.scheduler.checkTopApp();
                return;
            default:
                return;
        }
    }
}
