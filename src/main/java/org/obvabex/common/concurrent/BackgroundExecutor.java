/*
 * One shared background thread for short jobs off the main thread. Jobs run one at a time in the
 * order they were handed in, so a job queued after another sees its results.
 */
package org.obvabex.common.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class BackgroundExecutor {

  private static BackgroundExecutor instance;

  private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "common-background");
      t.setDaemon(true);
      return t;
    }
  });

  private BackgroundExecutor() {
  }

  public static synchronized BackgroundExecutor getInstance() {
    if (instance == null) {
      instance = new BackgroundExecutor();
    }
    return instance;
  }

  public void execute(Runnable task) {
    executor.execute(task);
  }

}
