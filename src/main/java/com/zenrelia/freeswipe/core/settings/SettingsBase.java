/*
 * Resolves Settings.Global getInt and putInt by reflection once, when the class is first loaded,
 * and shares them with the toggles class along with the cached SDK level. Both stay null below API
 * 17 or when the lookup fails.
 */
package com.zenrelia.freeswipe.core.settings;

import android.content.ContentResolver;
import android.os.Build;

import java.lang.reflect.Method;

/** Shared fields for the settings toggles **/
abstract class SettingsBase {
    /** Reflected Settings.Global getInt and putInt **/
    static Method getIntMethod, putIntMethod;
    /** The sdk level of the device **/
    static final int sdkInt = Build.VERSION.SDK_INT;

    static {
        // If getInt resolves but putInt throws, getIntMethod stays set and putIntMethod null;
        // callers check each one separately.
        if (SettingsBase.sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                final Class<?> settingsGlobal = Class.forName("android.provider.Settings$Global");
                SettingsBase.getIntMethod = settingsGlobal.getDeclaredMethod("getInt", ContentResolver.class, String.class, Integer.TYPE);
                SettingsBase.getIntMethod.setAccessible(true);
                SettingsBase.putIntMethod = settingsGlobal.getDeclaredMethod("putInt", ContentResolver.class, String.class, Integer.TYPE);
                SettingsBase.putIntMethod.setAccessible(true);
            } catch (final Exception e) {
                //Callers fall back to Settings.System
            }
        }
    }
}
