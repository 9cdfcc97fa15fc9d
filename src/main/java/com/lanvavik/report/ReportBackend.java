/*
 * Base for reporting backends: subclasses map an action code to an id and send or record it.
 */
package com.lanvavik.report;

public abstract class ReportBackend {

    public abstract int resolveLocal(int org);

    public abstract int resolveRemote(int org);

    public abstract void report(final int uni);

    public abstract void recordValue(final int uni, final int val);

    // 对信息进行解析，≥9000走远程解析，小于9000用本地数据
    final int resolve(final int org) {
        final int result;
        // Codes from 9000 up go to resolveRemote and lower ones to resolveLocal, so 2355 resolves
        // locally and 9000 remotely.
        if (org >= 9000) {
            result = resolveRemote(org);
        } else {
            result = resolveLocal(org);
        }
        return result;
    }
}
