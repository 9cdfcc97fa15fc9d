/*
 * Declares a nested marker interface that extends Result and adds no members of its own.
 */
package com.google.android.gms.c.a.c;

import com.google.android.gms.common.api.Result;

public interface a_2 {
    public interface a_3 extends Result {
    }
}
