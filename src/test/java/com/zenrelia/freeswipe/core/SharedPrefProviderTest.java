/*
 * Checks that ints written with SharedPrefHelper.putInt(context, key, file, value) are read back
 * by getInt from the same named preferences file, that a missing key reads 0, and that the same
 * key in another file stays separate.
 */
package com.zenrelia.freeswipe.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefProviderTest {

    @Test
    public void valuesWrittenByUriAreReadBackFromTheNamedPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        // Before any write, a missing key reads 0.
        assertEquals(0, SharedPrefHelper.getInt(context, "count", "panel"));

        SharedPrefHelper.putInt(context, "count", "panel", 7);

        assertEquals(7, SharedPrefHelper.getInt(context, "count", "panel"));
        // The value is also visible when the preferences file "panel" is opened directly, so the
        // helper writes to that file.
        assertEquals(7, context.getSharedPreferences("panel", 0).getInt("count", 0));
        assertEquals(0, SharedPrefHelper.getInt(context, "count", "other"));
    }
}
