/*
 * Loads app icons at the launcher's large-icon density, trying several resource sources before
 * falling back to PackageManager and finally the system default app icon. It also holds a public
 * map of weakly held drawables keyed by flattened component name. Code here never adds to that
 * map; removePackages only prunes entries belonging to given packages.
 */
package com.zenrelia.freeswipe.core.model;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.obvabex.common.sysinfo.SystemServices;

public class IconCache {

    private static final String TAG = IconCache.class.getSimpleName();

    public final HashMap<String, WeakReference<Drawable>> iconMap;
    private final PackageManager packageManager;
    private int launcherIconDensity;

    IconCache(Context context) {
        ActivityManager am = (ActivityManager) SystemServices.getSystemService(context, Context.ACTIVITY_SERVICE);
        // Density is read once here; every later density-specific load uses it.
        this.launcherIconDensity = am.getLauncherLargeIconDensity();
        this.packageManager = context.getPackageManager();
        this.iconMap = new HashMap<>(20);
    }

    /**
     * Tries the drawable at the launcher density, then the resource's default density; a
     * NotFoundException from that second call is not caught here and reaches the caller's catch.
     */
    private Drawable loadDensityIcon(Resources res, int iconRes) {
        Drawable icon = null;
        try {
            icon = res.getDrawableForDensity(iconRes, launcherIconDensity);
        } catch (Resources.NotFoundException e) {
            // ignore
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }
        if (icon == null) {
            icon = res.getDrawable(iconRes);
        }
        return icon;
    }

    public final Drawable loadIcon(ResolveInfo info) {
        try {
            PackageManager manager = packageManager;
            Drawable icon = null;
            // First choice: the resources of resolvePackageName, when it is set and the info
            // carries its own icon id.
            if (info.resolvePackageName != null && info.icon != 0) {
                icon = loadDensityIcon(manager.getResourcesForApplication(info.resolvePackageName), info.icon);
                if (icon != null) {
                    return icon;
                }
            }
            int iconResource = 0;
            // Otherwise the icon id comes from the info itself, or from its activity, its service
            // or, on KitKat and later where ResolveInfo has providerInfo, its provider component,
            // whose package holds the icon.
            final ComponentInfo ci;
            if (info.activityInfo != null) {
                ci = info.activityInfo;
            } else if (info.serviceInfo != null) {
                ci = info.serviceInfo;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || info.providerInfo == null) {
                ci = null;
            } else {
                ci = info.providerInfo;
            }
            if (info.icon != 0) {
                iconResource = info.icon;
            } else if (ci != null) {
                iconResource = ci.icon;
            }
            if (iconResource != 0) {
                icon = loadDensityIcon(manager.getResourcesForApplication(ci.packageName), iconResource);
                if (icon != null) {
                    return icon;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        // Reached after any failure or miss above: the ResolveInfo loads its own icon, then the
        // system default app icon at the launcher density is tried; the result can still be null.
        Drawable icon = null;
        try {
            icon = info.loadIcon(packageManager);
        } catch (Throwable e) {
            // ignore
        }
        if (icon == null) {
            try {
                icon = Resources.getSystem().getDrawableForDensity(android.R.mipmap.sym_def_app_icon, launcherIconDensity);
            } catch (Resources.NotFoundException e) {
                // ignore
            }
        }
        return icon;
    }

    /**
     * Keys that are empty or do not parse as a component are kept. An entry goes when its
     * component's package is in packages, e.g. key pkg.a/.Main with packages {pkg.a}; the
     * iterator's remove avoids a ConcurrentModificationException.
     */
    public final void removePackages(HashSet<String> packages) {
        Iterator<Map.Entry<String, WeakReference<Drawable>>> iter = iconMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, WeakReference<Drawable>> entry = iter.next();
            if (entry != null) {
                String componentName = entry.getKey();
                if (!TextUtils.isEmpty(componentName)) {
                    ComponentName cn = ComponentName.unflattenFromString(componentName);
                    if (cn == null) {
                        continue;
                    }
                    String packageName = cn.getPackageName();
                    if (packages.contains(packageName)) {
                        iter.remove();
                    }
                }
            }
        }
    }

}
