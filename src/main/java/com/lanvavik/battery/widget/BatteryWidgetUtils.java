/*
 * Helpers for the battery widgets. refresh asks the app's home-screen widgets to redraw with the
 * new charging state; the broadcast stays inside the app's own package.
 */
package com.lanvavik.battery.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public final class BatteryWidgetUtils {
    public static void refresh(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
