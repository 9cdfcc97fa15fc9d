/*
 * Picks the start-up delegate from the current process name. The package name itself gives
 * MainProcessDelegate, and the package name plus ":win" gives WindowProcessDelegate. Any other
 * process gets DefaultDelegate, whose start() does nothing.
 */
package com.zenrelia.freeswipe.app;

public final class DelegateFactory {
    static AppDelegate create(FreeSwipeApplication application,
                              String mainProcessName,
                              String processName)
    {
        if (mainProcessName.equals(processName)) {
            return new MainProcessDelegate(application);
        } else if (processName.equals(mainProcessName + ":win")) {
            return new WindowProcessDelegate(application);
        }
        return new DefaultDelegate(application);
    }

    static final class DefaultDelegate extends AppDelegate {
        protected DefaultDelegate(FreeSwipeApplication application) {
            super(application);
        }
    }
}
