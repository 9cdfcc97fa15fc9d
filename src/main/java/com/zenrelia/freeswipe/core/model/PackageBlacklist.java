/*
 * Holds a process-wide set of package names to leave out of the app lists, seeded once from a
 * compressed asset and extended at runtime by other classes.
 */
package com.zenrelia.freeswipe.core.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.obvabex.common.sysinfo.IoUtils;

public class PackageBlacklist {

    private static final String TAG = PackageBlacklist.class.getSimpleName();

    private static PackageBlacklist instance;

    /**
     * Created lazily under the class lock, so the asset is read only once per process.
     */
    public static synchronized PackageBlacklist getInstance(Context context) {
        if (instance == null) {
            instance = new PackageBlacklist(context);
        }
        return instance;
    }

    final HashSet<String> packages;

    private PackageBlacklist(Context context) {
        super();
        packages = new HashSet<>(12);
        InflaterInputStream is = null;
        try {
            is = new InflaterInputStream(context.getAssets().open("f_a_bl.db"), new Inflater(true));
        } catch (Exception e) {
            // ignore
        }
        if (is != null) {
            Reader isr = null;
            BufferedReader br = null;
            String line;
            try {
                isr = new InputStreamReader(is, "UTF-8");
                br = new BufferedReader(isr);
                while ((line = br.readLine()) != null) {
                    // Each line is trimmed before it is stored; a read error stops loading and
                    // keeps the lines read so far.
                    packages.add(line.trim());
                }
            } catch (Exception e) {
                // ignore
            } finally {
                IoUtils.closeQuietly(br);
                IoUtils.closeQuietly(isr);
            }
        }
    }

    public final void addPackage(String pkg) {
        packages.add(pkg);
    }

    public final boolean containsPackage(String pkg) {
        return packages.contains(pkg);
    }

    @Override
    public String toString() {
        return packages.toString();
    }

}
