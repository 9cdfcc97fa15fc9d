/*
 * The distribution channel this build was made for, as the "channel" setting of
 * swipe_global.prop names it; "" when the setting is missing.
 */
package com.zenrelia.freeswipe.common.net;

import android.content.Context;

import com.zenrelia.freeswipe.base.GlobalConfig;

public final class ChannelUtils {

    public static String getChannel(Context context) {
        String channel = GlobalConfig.getInstance(context).readProperty("channel");
        return channel != null ? channel : "";
    }
}
