/*
 * Broadcast receiver that accepts any delivered intent and returns without acting on it.
 */
package com.zenrelia.freeswipe.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FreeSwipeStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
