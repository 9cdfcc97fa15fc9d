/*
 * Holds one shared zero-length String array for callers that need an empty result.
 */
package com.zenrelia.freeswipe.base;

public final class EmptyStrings {
    public static final String[] EMPTY = new String[0];
}
