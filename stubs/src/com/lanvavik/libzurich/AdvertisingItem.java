/*
 * Stand-in for ZurichLib's AdvertisingItem: one offer's texts, images and tracking fields.
 */
package com.lanvavik.libzurich;

public final class AdvertisingItem {
    public String label;
    public String description;
    public String extra;
    public String bannerUrl;
    public String iconUrl;
    public String packageName;
    public int action;
    public String downloadUrl;
    public String impressionUrl;
    public String adId;
    public String clickUrl;
}
