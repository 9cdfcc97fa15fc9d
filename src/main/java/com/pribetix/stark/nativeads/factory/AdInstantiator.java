/*
 * Builds a CustomNativeEvent from a class name: it loads the class, checks it with
 * ReflectionGuard, and calls its no-argument constructor even when that constructor is not public.
 * A null name returns null. An unknown class, a class that is not a CustomNativeEvent subtype
 * (asSubclass throws ClassCastException), or a missing constructor makes create throw.
 */
package com.pribetix.stark.nativeads.factory;

import com.pribetix.stark.nativeads.CustomNativeEvent;
import com.pribetix.stark.util.ReflectionGuard;

import java.lang.reflect.Constructor;

/**
 * Reflection utility class for making generic instances of Ads.
 */
public final class AdInstantiator {
	protected static AdInstantiator INSTANCE = new AdInstantiator();

	public static CustomNativeEvent create(String className)
			throws Exception {
		CustomNativeEvent result = null;
		if (className != null) {
			Class<? extends CustomNativeEvent> adClass =
					Class.forName(className).asSubclass(CustomNativeEvent.class);
			ReflectionGuard.checkClass(adClass);
			Constructor<? extends CustomNativeEvent>
					defaultConstructor = adClass.getDeclaredConstructor();
			defaultConstructor.setAccessible(true);
			result = defaultConstructor.newInstance();
		}
		return result;
	}
}
