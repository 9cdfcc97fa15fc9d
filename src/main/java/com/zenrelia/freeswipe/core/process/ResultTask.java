/*
 * Kills the packages collected by the last completed scan, at most once per scan. It copies and
 * clears killCandidates under the lock, then calls killBackgroundProcesses for each copied name
 * outside the lock, so a running scan is not blocked while the kills run.
 */
package com.zenrelia.freeswipe.core.process;

import java.util.ArrayList;
import java.util.List;

public final class ResultTask implements Runnable {
    final ProcessCleaner cleaner;

    public ResultTask(ProcessCleaner cleaner) {
        this.cleaner = cleaner;
    }

    public final void run() {
        if (this.cleaner.killCandidates != null && this.cleaner.scanComplete) {
            List<String> killList;
            synchronized (this.cleaner.lock) {
                killList = new ArrayList<String>(this.cleaner.killCandidates);
                this.cleaner.killCandidates.clear();
            }

            int size = killList.size();

            for (int i = 0; i < size; ++i) {
                this.cleaner.activityManager.killBackgroundProcesses(killList.get(i));
            }

            killList.clear();
        }
    }
}
