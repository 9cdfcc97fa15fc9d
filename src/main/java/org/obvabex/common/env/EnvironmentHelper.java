/*
 * Prepares the common library for a process that runs its screens: the shared background executor
 * is created here, at start-up, so the first job handed to it does not pay for it.
 */
package org.obvabex.common.env;

import org.obvabex.common.concurrent.BackgroundExecutor;

public final class EnvironmentHelper {

  public static void init() {
    BackgroundExecutor.getInstance();
  }

}
