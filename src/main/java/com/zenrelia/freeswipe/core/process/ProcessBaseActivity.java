/*
 * Base of the app's screens. Each one adds this process's pid to ProcessKillScheduler while it
 * exists and removes it when destroyed, so the process ends ten seconds after its last screen goes.
 */
package com.zenrelia.freeswipe.core.process;

import android.app.Activity;
import android.os.Bundle;
import android.os.Process;

public class ProcessBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProcessKillScheduler.addPid(Process.myPid());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProcessKillScheduler.removePid(Process.myPid());
    }
}
