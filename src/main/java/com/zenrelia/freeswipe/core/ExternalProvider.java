/*
 * Exposes one setting, whether the float window is enabled, to this app and to packages that pass
 * PackageSignatureChecker. A URI's first path segment is the operation ("get" or "put") and the
 * second is looked up in codes to pick the setting. query for "get" returns a one-column cursor
 * holding 1 or 0. update for "put" stores the new value and sends command 0 (enabled) or 1
 * (disabled) to FloatWindowService. Every other operation returns null or 0 without effect.
 */
package com.zenrelia.freeswipe.core;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import com.zenrelia.freeswipe.util.Prefs;
import com.zenrelia.freeswipe.ui.core.FloatWindowService;

import java.util.HashMap;
import java.util.List;

import org.obvabex.common.sysinfo.PackageSignatureChecker;

/**
 * External content provider.
 */
public class ExternalProvider extends ContentProvider {

    static final Uri putUri = Uri.parse("content://com.zenrelia.freeswipe.core.externalprovider/put");
    static final Uri getUri = Uri.parse("content://com.zenrelia.freeswipe.core.externalprovider/get");

    static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Maps the second path segment to a handler code; an unknown name makes query return null and
     * update return -2.
     */
    static final HashMap<String, Integer> codes = new HashMap<String, Integer>();
    private static final int CODE_FLOAT_WINDOW_ENABLED = 909;

    static {
        uriMatcher.addURI("com.zenrelia.freeswipe.core.externalprovider", "put", 100);
        uriMatcher.addURI("com.zenrelia.freeswipe.core.externalprovider", "get", 101);
        codes.put("FloatWindowEnabled", CODE_FLOAT_WINDOW_ENABLED);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The caller check runs before any path handling; a caller that fails it gets null.
        if (!isCallerTrusted()) return null;
        List<String> pathSegments = uri.getPathSegments();
        // Example: ".../get/FloatWindowEnabled" gives segments ["get", "FloatWindowEnabled"].
        // Fewer than two segments return null, and any segments after the second are ignored.
        if (pathSegments.size() < 2) return null;
        String op = pathSegments.get(0);
        if (codes.get(pathSegments.get(1)) == null) return null;
        int code = codes.get(pathSegments.get(1));
        switch (code) {
            case CODE_FLOAT_WINDOW_ENABLED: {
                // A known name with the wrong operation, such as "put" in a query, breaks out and
                // returns null.
                if (!"get".equals(op)) break;
                MatrixCursor cursor = new MatrixCursor(
                        new String[]{"sp_key_float_window_enabled"});
                // Reports 1 when nothing has been stored yet, because the preference defaults to
                // true.
                cursor.addRow(new Integer[]{Prefs.getBoolean(getContext(),
                        "sp_key_float_window_enabled", true) ? 1 : 0});
                return cursor;
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Return codes: -3 for a caller that fails the check, -1 for too few segments, -2 for an
        // unknown name. Everything else returns 0, including a wrong operation that changes
        // nothing.
        if (!isCallerTrusted()) return -3;
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() < 2) return -1;
        String op = pathSegments.get(0);
        if (codes.get(pathSegments.get(1)) == null) return -2;
        int code = codes.get(pathSegments.get(1));
        switch (code) {
            case CODE_FLOAT_WINDOW_ENABLED: {
                if (!"put".equals(op)) break;
                Boolean newState = values.getAsBoolean("value");
                // A missing "value" counts as enable. Example: {value=false} stores false and
                // sends command 1, while an empty ContentValues stores true and sends command 0.
                if (newState == null || newState) {
                    Prefs.putBooleanCommit(getContext(), "sp_key_float_window_enabled", true);
                    FloatWindowService.sendCommand(getContext().getApplicationContext(), 0);
                } else {
                    Prefs.putBooleanCommit(getContext(), "sp_key_float_window_enabled", false);
                    FloatWindowService.sendCommand(getContext().getApplicationContext(), 1);
                }
                break;
            }
        }
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Resolves the calling process's package and accepts it if it is this app or
     * PackageSignatureChecker recognises its signature.
     */
    private boolean isCallerTrusted() {
        Context context = getContext().getApplicationContext();
        String packageName = getProcessPackage(context, Binder.getCallingPid());
        return context.getPackageName().equals(packageName)
                || PackageSignatureChecker.hasKnownSignature(context, packageName);
    }

    /**
     * Scans the running processes for the given pid and returns the first entry of that process's
     * package list. Returns "" when no process matches.
     */
    private static String getProcessPackage(Context ctx, int pid) {
        final ActivityManager am = (ActivityManager)
                ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        PackageManager pm = ctx.getPackageManager();
        String pkgName = "";
        for (RunningAppProcessInfo rap : procs) {
            try {
                // An empty package list makes the index throw; the exception is swallowed and
                // pkgName keeps its previous value.
                pkgName = rap.pid == pid ? rap.pkgList[0] : pkgName;
            } catch (Exception e) {
                // No-op.
            }
        }
        return pkgName;
    }
}
