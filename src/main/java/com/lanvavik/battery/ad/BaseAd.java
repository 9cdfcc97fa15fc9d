/*
 * Abstract base for the ad classes AdFactory instantiates; it adds nothing to ReportBackend.
 */
package com.lanvavik.battery.ad;

import com.lanvavik.report.ReportBackend;

public abstract class BaseAd extends ReportBackend {

}
