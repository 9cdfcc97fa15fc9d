/*
 * A FragmentActivity that tracks whether it is resumed and whether it is destroyed, and owns a
 * TaskRegistry. On destroy, it cancels and removes every registered request whose flags have bit 1
 * set, then nulls the registry. destroyed is set before super.onDestroy runs.
 */
package com.lanvavik.fw.mvc;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanvavik.fw.task.TaskRegistry;

import java.util.Iterator;

// Activity with resume state and requests tracking.
public abstract class StatefulActivity extends FragmentActivity {
    private boolean resumed;
    private boolean destroyed;
    private TaskRegistry tasks = new TaskRegistry();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        destroyed = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
        if (tasks != null) {
            //Cancel and drop the requests flagged with bit 1
            for (Iterator<TaskRegistry.Request> itr = tasks.requests.iterator(); itr.hasNext();) {
                final TaskRegistry.Request request = itr.next();
                // Requests without bit 1 are neither cancelled nor removed; they are only left
                // behind when the registry reference is dropped.
                if ((request.flags & 1) != 0) {
                    request.cancel();
                    // Removal goes through the iterator itself so the walk can continue over the
                    // remaining requests.
                    itr.remove();
                }
            }
            tasks = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }
}
