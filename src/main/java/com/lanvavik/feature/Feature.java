/*
 * Enumerates application features, each with a numeric code and group fixed at construction, while
 * flags starts at zero and title and summary start empty. All fields are public and non-final, so
 * callers can change them on the shared constants.
 */
package com.lanvavik.feature;

/**
 * Define features our application supports.
 *
 */
public enum Feature {
    // 清理加速Toast
    CLEAN_TOAST(13, 1),
    // 锁屏抽奖
    LUCKY(25, 1),
    // 了解更多
    APUS_KNOW(27, 1),
    /**
     * Widget proposal
     */
    WIDGET(8, 2),
    /**
     * Full discovery proposal
     */
    FULL_DISCOVERY(5, 1),
    // 充电锁屏
    CHARGING_LOCKER(28, 1);
    /**
     * Code for this feature.
     */
    public int code = 0;
    /**
     * Function group this belongs.
     */
    public int group = 0;
    /**
     * Property flag.
     */
    public int flags = 0;
    /**
     * Feature title
     */
    public String title = "";
    /**
     * Feature summary
     */
    public String summary = "";

    Feature(final int code, final int group) {
        this.code = code;
        this.group = group;
        this.flags = 0;
    }
}
