/*
 * Tracks a process-wide list of pids. When removePid empties the list, it starts a thread that
 * waits ten seconds and then kills the app's own process if the list is still empty. Adding a pid
 * during that wait is enough to prevent the kill, because the check happens after the sleep. All
 * list changes go through static synchronized methods that share the class lock with getInstance.
 */
package com.zenrelia.freeswipe.core.process;

import java.util.ArrayList;
import java.util.List;

public class ProcessKillScheduler {
    private static ProcessKillScheduler sInstance = null;
    private static final String TAG = ProcessKillScheduler.class.getSimpleName();
    private List<Integer> pids;
    /**
     * Holds the most recently started countdown. removePid interrupts it before starting another,
     * which makes its sleep throw; the empty catch then ends that run without killing, so only the
     * newest countdown can reach the kill.
     */
    private Thread killerThread;
    // Kills the own process if no pid has been added within 10 seconds.
    private Runnable killRunnable = new Runnable() {
        @Override
        public final void run() {
            try {
                Thread.sleep(10000);
                if (ProcessKillScheduler.this.pids.size() == 0) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } catch (Exception e) {
            }

        }
    };

    private static final synchronized ProcessKillScheduler getInstance() {
        if (sInstance == null) {
            sInstance = new ProcessKillScheduler();
        }

        return sInstance;
    }

    private ProcessKillScheduler() {
        this.pids = new ArrayList<Integer>();
    }

    public static synchronized void addPid(Integer pid) {
        getInstance().pids.add(pid);
    }

    public static synchronized void removePid(Integer pid) {
        ProcessKillScheduler scheduler = getInstance();
        scheduler.pids.remove(pid);
        if (scheduler.pids.size() == 0) {
            if (scheduler.killerThread != null) {
                scheduler.killerThread.interrupt();
            }

            scheduler.killerThread = new Thread(scheduler.killRunnable);
            scheduler.killerThread.start();
        }

    }
}
