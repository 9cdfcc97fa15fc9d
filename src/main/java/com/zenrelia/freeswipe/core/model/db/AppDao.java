/*
 * Reads and writes the apps table: one row per launcher activity with its label, package, flags,
 * flattened component ("intent") and the launches UsageRecorder counted.
 */
package com.zenrelia.freeswipe.core.model.db;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrelia.freeswipe.core.model.item.AppInfo;
import com.zenrelia.freeswipe.core.model.item.AppItem;
import com.zenrelia.freeswipe.core.model.item.AppRegistry;

import java.util.HashSet;
import java.util.List;

public class AppDao {

    public interface ItemFactory {
        AppItem createEntry(PackageManager pm, ComponentName cn);
    }

    public final AppDatabase database;

    public AppDao(Context context) {
        this.database = new AppDatabase(context);
    }

    /** All rows, most launched first. */
    public static String buildLaunchQuery() {
        return "SELECT _id, label, package, flag, intent FROM " + AppDatabase.TABLE_APPS
                + " ORDER BY launch_count DESC, last_launch DESC";
    }

    /**
     * Puts every row whose component is in installedApps into model, once each (appSet collects
     * the components read); the ids of the other rows go to keys, for deleting.
     */
    public static void readApps(Context context, Cursor cursor, HashSet<String> installedApps,
                                HashSet<String> appSet, AppRegistry model, List<Long> keys) {
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            String intent = cursor.getString(4);
            ComponentName cn = intent == null ? null : ComponentName.unflattenFromString(intent);
            if (cn == null || !installedApps.contains(intent) || !appSet.add(intent)) {
                keys.add(id);
                continue;
            }
            AppInfo info = new AppInfo();
            info.setItemId(id);
            info.setTitle(cursor.getString(1));
            info.setPackageName(cursor.getString(2));
            info.setFlags(cursor.getInt(3));
            info.setComponent(cn);
            model.addItem(info);
        }
    }

    public final void deleteApps(List<Long> keys) {
        if (!database.open()) {
            return;
        }
        SQLiteDatabase db = database.getDatabase();
        try {
            db.beginTransaction();
            try {
                for (Long key : keys) {
                    db.delete(AppDatabase.TABLE_APPS, "_id=?", new String[] { String.valueOf(key) });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            database.close();
        }
    }

    /** Removes the rows of the given packages. */
    public final void deletePackages(String[] packages) {
        if (!database.open()) {
            return;
        }
        try {
            for (String pkg : packages) {
                database.getDatabase().delete(AppDatabase.TABLE_APPS, "package=?", new String[] { pkg });
            }
        } catch (Exception e) {
            // ignore
        } finally {
            database.close();
        }
    }

    /** Inserts the apps and gives each the row id it got. */
    public final void saveApps(List<AppInfo> apps) {
        if (!database.open()) {
            return;
        }
        SQLiteDatabase db = database.getDatabase();
        try {
            db.beginTransaction();
            try {
                for (AppInfo app : apps) {
                    long id = db.insert(AppDatabase.TABLE_APPS, null, app.toContentValues());
                    if (id != -1) {
                        app.setItemId(id);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            database.close();
        }
    }

    /** Counts one launch of the package's activities. */
    public final void recordLaunch(String packageName, long time) {
        if (!database.open()) {
            return;
        }
        try {
            database.getDatabase().execSQL("UPDATE " + AppDatabase.TABLE_APPS
                    + " SET launch_count = launch_count + 1, last_launch = ? WHERE package = ?",
                    new Object[] { time, packageName });
        } catch (Exception e) {
            // ignore
        } finally {
            database.close();
        }
    }
}
