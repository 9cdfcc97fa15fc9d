/*
 * Base for per-process start-up; start() does nothing unless a subclass overrides it.
 */
package com.zenrelia.freeswipe.app;

public class AppDelegate {
    final FreeSwipeApplication application;

    protected AppDelegate(FreeSwipeApplication application) {
        this.application = application;
    }

    public void start() {
    }
}
