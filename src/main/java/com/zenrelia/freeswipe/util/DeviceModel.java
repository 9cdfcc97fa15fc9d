/*
 * Computes device-model flags once, when the class loads, from Build.MODEL, MANUFACTURER, PRODUCT
 * and FINGERPRINT, and exposes some of them through getters. The static block runs after the field
 * initializers above it, so isSamsung is already set when the block decides isSamsungLegacy.
 */
package com.zenrelia.freeswipe.util;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public final class DeviceModel {
    /**
     * Substring match: any model name containing "HUAWEI G750-" counts.
     */
    private static final boolean isHuaweiG750 = Build.MODEL.contains("HUAWEI G750-");

    public static final boolean isHuaweiG750Model() {
        return isHuaweiG750;
    }

    private static final boolean isHtc = Build.MODEL.startsWith("HTC");

    public static final boolean isHtcModel() {
        return isHtc;
    }

    /**
     * Requires both the exact model name and release 2.3.4.
     */
    private static final boolean isHtcSensationZ710e =
            Build.MODEL.equals("HTC Sensation Z710e") && Build.VERSION.RELEASE.equals("2.3.4");

    private static final boolean isI9500 = Build.MODEL.contains("I9500");

    public static final boolean isI9500Model() {
        return isI9500;
    }

    private static final boolean isAlcatelOneTouch986 = Build.MODEL.contains("ALCATEL one touch 986");

    private static final boolean isMsm8x25 = Build.MODEL.contains("msm8x25");

    private static final boolean isMi3W = Build.MODEL.contains("MI 3W");

    private final static boolean isImA850S = Build.MODEL.contains("IM-A850S");

    public static final boolean isImA850SModel() {
        return isImA850S;
    }

    private final static boolean isM040 = Build.MODEL.contains("M040");

    private final static boolean isLgF200S = Build.MODEL.contains("LG-F200S");

    private final static boolean isHuaweiY300 = Build.MODEL.contains("HUAWEI Y300-0000");

    private final static boolean isM351 = Build.MODEL.contains("M351");

    /**
     * Lower-cased with Locale.US so the match doesn't depend on the device locale.
     */
    private static final boolean isSamsung = android.os.Build.MANUFACTURER.toLowerCase(Locale.US)
            .contains("samsung");

    /**
     * Starts false and is set true by the static block for matching Samsung devices.
     */
    public static boolean isSamsungLegacy = false;

    static {
        if (isSamsung) {
            String p = Build.PRODUCT;
            String fp = Build.FINGERPRINT;
            if (!TextUtils.isEmpty(p)) {
                final String[] LEGACY_PRODUCTS = {
                        "young",
                        "vivalto",
                        "higgs",
                        "heat"
                };

                for (String d : LEGACY_PRODUCTS) {
                    // A product prefix or a fingerprint substring is enough; product "heat3g", for
                    // example, matches "heat". The first match ends the loop.
                    if (p.startsWith(d) || (!TextUtils.isEmpty(fp) && (fp.contains(d)))) {
                        isSamsungLegacy = true;
                        break;
                    }
                }
            }
        }
    }
}
