/*
 * Guards for code that builds objects by reflection or binds listeners: checkClass refuses a class
 * that can't be instantiated (an interface or an abstract class); Check.check logs and returns
 * false for a null value.
 */
package com.pribetix.stark.util;

import android.util.Log;

import java.lang.reflect.Modifier;

public final class ReflectionGuard {
    private static final String TAG = "ReflectionGuard";

    public static void checkClass(Class<?> clazz) {
        if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
            throw new IllegalArgumentException("Cannot instantiate " + clazz.getName());
        }
    }

    public static final class Check {
        public static boolean check(Object value, String message) {
            if (value == null) {
                Log.w(TAG, message);
                return false;
            }
            return true;
        }
    }
}
