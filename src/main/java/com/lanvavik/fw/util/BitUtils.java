/*
 * hasFlags is true only when every bit of b is set in a: hasFlags(3, 2) is true, hasFlags(2, 3) is
 * false.
 */
package com.lanvavik.fw.util;

/**
 * Utility class for bit operations.
 */
public final class BitUtils {
    /**
     * Checks whether a contains all the bits of b.
     *
     * @param a bit
     * @param b bit
     * @return result.
     */
    public static boolean hasFlags(final int a, final int b) {
        return (a & b) == b;
    }
}
