/*
 * Plain holder for one package's launch count and last-used time, filled by UsageStatsHelper;
 * toString prints the fields with the hash code in hex.
 */
package com.zenrelia.freeswipe.util;

public final class PkgUsageStats {
    public int launchCount;
    public long lastTimeUsed;
    public String packageName;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PkgUsageStats@0x").append(Integer.toHexString(hashCode())).append("{launchCount:").append
                (launchCount);
        sb.append(", mLastTimeUsed:").append(lastTimeUsed).append(", packageName:").append(packageName).append
                ("}");

        return sb.toString();
    }
}
