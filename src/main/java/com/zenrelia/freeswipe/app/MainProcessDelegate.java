/*
 * Start-up for the main process: start() only launches FloatWindowService and doesn't call the
 * empty base start(). The constructor records the newest instance in a static field.
 */
package com.zenrelia.freeswipe.app;

import android.content.Intent;

import com.zenrelia.freeswipe.ui.core.FloatWindowService;

public final class MainProcessDelegate extends AppDelegate {

    private static MainProcessDelegate instance;

    public MainProcessDelegate(FreeSwipeApplication application) {
        super(application);
        instance = MainProcessDelegate.this;
    }

    @Override
    public final void start() {
        application.startService(new Intent(application, FloatWindowService.class));
    }
}
