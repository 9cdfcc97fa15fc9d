/*
 * Stand-in for the reporting library's TaskResult (org.stats.report), which can't be had: how a
 * report went. status is 1 when the server took the report, 0 otherwise.
 */
package org.stats.report;

public final class TaskResult {

    public static final class Data {
        public int status;
    }
}
