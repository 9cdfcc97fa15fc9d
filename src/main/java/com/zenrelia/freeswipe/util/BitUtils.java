/*
 * Tests bit 4 (0x10): mask 0x13 gives true, 0x0F gives false.
 */
package com.zenrelia.freeswipe.util;

public final class BitUtils {
    public static boolean hasBit4(int mask) {
        return (mask & 0x10) == 0x10;
    }
}
