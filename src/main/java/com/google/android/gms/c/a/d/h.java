package com.google.android.gms.c.a.d;

/**
 * Declares an empty interface with no members.
 */
public interface h {
}
