/*
 * One scanned package of a running process, as CleanTask records it: the package, the process's
 * importance, its pids, its total PSS in KB (0 when not measured) and whether it is a system app.
 */
package com.zenrelia.freeswipe.core.process;

final class ProcessInfo {
    String packageName;
    int importance;
    int[] pids;
    int pss;
    boolean system;
}
