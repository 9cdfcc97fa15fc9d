/*
 * Start-up for the ":win" process. The constructor initializes WallpaperHolder. start() sets
 * CoreModel's context before creating its instance, then starts CoreService, and finally
 * initializes and starts AppEnvironment and ChargingManager with BatteryEvents.
 */
package com.zenrelia.freeswipe.app;

import android.content.Intent;

import com.lanvavik.battery.ChargingManager;
import com.lanvavik.battery.ad.AdFactory.FactoryConfig;
import com.lanvavik.worker.AppEnvironment;
import com.zenrelia.freeswipe.common.activeapps.BatteryEvents;
import com.zenrelia.freeswipe.core.CoreService;
import com.zenrelia.freeswipe.core.model.CoreModel;
import com.zenrelia.freeswipe.ui.core.WallpaperHolder;

public final class WindowProcessDelegate extends AppDelegate {

    private static WindowProcessDelegate instance;

    public WindowProcessDelegate(FreeSwipeApplication application) {
        super(application);
        // The last constructed delegate is kept in a static field; start() reads the application
        // through it.
        instance = WindowProcessDelegate.this;

        WallpaperHolder.init(application);
    }

    @Override
    public final void start() {
        super.start();
        // The context is assigned before getInstance() is called, and that order is kept here.
        CoreModel.appContext = application.getApplicationContext();
        CoreModel.getInstance();
        org.obvabex.common.env.EnvironmentHelper.init();
        Intent intent = new Intent(application, CoreService.class);
        application.startService(intent);

        AppEnvironment.init(instance.application);
        AppEnvironment.getInstance();
        ChargingManager.init(instance.application, new FactoryConfig(BatteryEvents.class));
    }

}
