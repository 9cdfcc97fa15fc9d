/*
 * Asks the wallpaper service for its wallpaper list. buildQueryParams gathers client, channel, app
 * version, device, OS, network, locale and screen data into one query string, encrypts and encodes
 * it, and fetchWallpaperList posts the result to a host read from GlobalConfig, returning the
 * response body. Both methods swallow failures: the params become null and the fetch returns an
 * empty string, which the loader reads as no data.
 */
package com.zenrelia.freeswipe.core.model.wallpaper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zenrelia.freeswipe.base.GlobalConfig;
import com.zenrelia.freeswipe.common.net.ChannelUtils;
import com.zenrelia.freeswipe.common.net.HttpClient;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Locale;

import org.obvabex.common.sysinfo.CryptoUtils;
import org.obvabex.common.net.NetworkHelper;
import org.obvabex.common.sysinfo.AppInstanceHolder;
import org.obvabex.common.sysinfo.IoUtils;
import org.obvabex.common.sysinfo.PackageHelper;

public class WallpaperApi {

    private static final String tag = WallpaperApi.class.getSimpleName();

    /**
     * 构造参数
     */
    private static String buildQueryParams(Context context) {
        // Any Throwable, from a helper call or from the encoding steps, ends in null.
        try {
        final String clientId = AppInstanceHolder.getClientId(context);
        final String channel = ChannelUtils.getChannel(context);
        final String versionCode = String.valueOf(PackageHelper.getVersionCode(context, context.getPackageName()));

        // '&' would break the query string
        String manufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturer)) {
            manufacturer = manufacturer.replace("&", "");
        }

        String model = Build.MODEL;
        if (!TextUtils.isEmpty(model)) {
            model = model.replace("&", "");
        }
        
        final String osVersion = String.valueOf(Build.VERSION.SDK_INT);

        final String networkType = String.valueOf(NetworkHelper.getNetworkType(context));

        // Language and country are joined by an underscore, e.g. en_US, or the result is just en
        // when the country is empty.
        final Locale loc = Locale.getDefault();
        String lang = loc.getLanguage();
        final String country = loc.getCountry();
        if (!TextUtils.isEmpty(country)) {
            lang = lang + "_" + country;
        }

        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final String w = String.valueOf(dm.widthPixels);
        final String h = String.valueOf(dm.heightPixels);
        final float density = dm.density;

        // Density is bucketed into 1 to 5: up to 0.75 gives 1, up to 1.0 gives 2, up to 1.5 gives
        // 3, up to 2.0 gives 4, and anything higher stays 5, e.g. 3.0 gives 5.
        int dpi = 5;
        if (density <= 0.75f) {
        dpi = 1;
        } else if (density <= 1.0f) {
        dpi = 2;
        } else if (density <= 1.5f) {
        dpi = 3;
        } else if (density <= 2.0f) {
        dpi = 4;
        }

        String queryString = "clientid=%s&productid=%s&channelid=%s&campaign=%s&versioncode=%s&manufacturer=%s&model=%s&osverison=%s&networktype=%s&mccmnc=%s&lang=%s&resolution_w=%s&resolution_h=%s&dpi=%s&CatID=%s&pagecount=%s&pidmax=%s&pidmin=%s";
        // The 18 placeholders are filled in order by the 18 arguments; Locale.US keeps numbers in
        // ASCII digits whatever the device language.
        queryString = String.format(Locale.US, queryString, clientId, "230", channel, "", versionCode, manufacturer, model, osVersion, networkType, "0", lang, w, h, dpi, "0", "6", "0", "0");
        // The whole query is encrypted as one value and then URL-encoded, so the body sent carries
        // no readable fields.
        queryString = CryptoUtils.encode(CryptoUtils.encrypt(queryString, CryptoUtils.getKey()));
        return URLEncoder.encode(queryString, "UTF-8");
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * The response is turned into a String with the platform's default charset; the stream is
     * closed in every case.
     */
    public static String fetchWallpaperList(Context context) {

        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();

            String params = buildQueryParams(context);
            final String apiHost = GlobalConfig.getInstance(context).getBucketedValue("apus.url.host", 9);
            final String wallpaperUrl = String.format("http://%s/getWallPaper/v1", apiHost);
            HttpClient.post(wallpaperUrl, params.getBytes(), byteArrayOutputStream);
            return byteArrayOutputStream.toString();

        } catch (Exception ignored) {

        } finally {
            IoUtils.closeQuietly(byteArrayOutputStream);
        }
        return "";
    }
}
