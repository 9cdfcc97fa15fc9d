/*
 * Static entry point for reporting: each call resolves the action through the backend's resolve
 * and then reports it, or records it with a value. The backend is created through
 * AdFactory.createAd the first time either method runs and is reused after that.
 */
package com.lanvavik.report;

import com.lanvavik.battery.ad.AdFactory;

/**
 * Utility class to report marking information, behavior data.
 *
 */
public class ReportClient {
    // 统计、报告后台；具体报告谁负责，由接口确定
    private static volatile ReportBackend reporter;

    /**
     * Report log behavior.
     *
     * @param action int Predefined action
     */
    public static void log(final int action) {
        final ReportBackend external = getReporter();
        external.report(external.resolve(action));
    }

    /**
     * Report single value behavior.
     *
     * @param action int Predefined action
     * @param value  int Value for this action
     */
    public static void logValue(final int action, final int value) {
        final ReportBackend external = getReporter();
        external.recordValue(external.resolve(action), value);
    }

    /**
     * The first null check skips locking once the backend exists, and the second check inside the
     * lock stops two racing threads from each creating one.
     */
    private static ReportBackend getReporter() {
        if (reporter == null) {
            synchronized (ReportClient.class) {
                if (reporter == null) {
                    reporter = AdFactory.createAd();
                }
            }
        }
        return reporter;
    }
}
