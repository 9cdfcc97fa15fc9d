/*
 * Runs a background thread with its own message loop so callers can queue Runnables off their
 * thread; post does nothing until run creates the handler.
 */
package com.zenrelia.freeswipe.ui.core;

import android.os.Handler;
import android.os.Looper;

public final class LooperThread extends Thread {
    private volatile Handler handler;

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        Looper.prepare();
        this.handler = new Handler(Looper.myLooper());
        Looper.loop();
    }

    public final void post(Runnable task) {
        if (this.handler != null) {
            this.handler.post(task);
        }
    }
}
