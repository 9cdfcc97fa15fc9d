/*
 * Finds share targets and builds ACTION_SEND intents for them. queryShareTargets asks the package
 * manager for image or text send handlers and keeps only those whose package is on a fixed list,
 * plus one entry for the SMS app. It then sorts the kept entries by label. shareImage and
 * shareText send to one named package and choose the MIME type and extras by that package, while
 * shareGeneric sends to no package. isDefaultSmsApp is shared by the filter and by shareText, so
 * both treat the same package as the SMS app.
 */
package com.zenrelia.freeswipe.common.snsshare;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrelia.freeswipe.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SnsShareHelper {
    /**
     * Packages accepted as targets when sharing text; membership is by exact package name.
     */
    private static final String[] textShareApps = {"com.facebook.katana",
        "com.tencent.mm", "com.sina.weibo", "com.google.android.apps.plus",
            "com.twitter.android", "com.android.email", "com.google.android.gm"};

    /**
     * Packages accepted as targets when sharing an image.
     */
    private static final String[] imageShareApps = {"com.facebook.katana",
        "com.pinterest", "com.path", "com.instagram.android", "com.twitter.android"};

    /**
     * Packages treated as the SMS app when DeviceUtils reports no default SMS package.
     */
    private static final String[] smsApps = {"com.google.android.talk", "com.android.mms"};

    /**
     * Returns null when no handlers exist, otherwise a list that may be empty; ShareActivity
     * treats an empty list like a single target.
     */
    public static List<ResolveInfo> queryShareTargets(Context context, boolean shareWallpaper) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(shareWallpaper ? "image/*" : "text/plain");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);
        List<ResolveInfo> resolveInfoList = null;
        if (ris != null && !ris.isEmpty()) {
            resolveInfoList = new ArrayList<ResolveInfo>();
            int count = ris.size();
            // Only the first activity of the SMS app is added; later activities from that package
            // must pass the text list check instead.
            boolean hasSms = false;
            for (int i = 0; i < count; i++) {
                ResolveInfo ri = ris.get(i);
                if (ri == null) continue;
                String pkgName = ri.activityInfo.packageName;
                // The match is on the activity class name, not the package, so other activities of
                // that package can still pass the list check.
                if ("com.tencent.mm.ui.tools.AddFavoriteUI".equals(ri.activityInfo.name)) {
                    // Skip WeChat's add-to-favorites target.
                } else {
                    if (shareWallpaper) {
                        // A listed package with several send activities contributes each of them.
                        for (String s : imageShareApps) {
                            if (s.equals(pkgName)) {
                                resolveInfoList.add(ri);
                                break;
                            }
                        }
                    } else {
                        if (!hasSms && isDefaultSmsApp(context, pkgName)) {
                            resolveInfoList.add(ri);
                            hasSms = true;
                        } else {
                            for (String s : textShareApps) {
                                if (s.equals(pkgName)) {
                                    resolveInfoList.add(ri);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Sorting by display label means grid order follows app names, not the order of the
            // package lists.
            Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(pm));
        }
        return resolveInfoList;
    }

    /**
     * Uses the default SMS package from DeviceUtils when it is non-empty and compares for
     * equality. Only when it is empty does the smsApps list decide. Example: with no default
     * reported, both "com.google.android.talk" and "com.android.mms" return true.
     */
    private static boolean isDefaultSmsApp(Context context, String pkgName) {
        String defaultSms = DeviceUtils.getDefaultSmsPackage(context);
        if (TextUtils.isEmpty(defaultSms)) {
            boolean result = false;
            for (String s : smsApps) {
                if (s.equals(pkgName)) {
                    result = true;
                    break;
                }
            }
            return result;
        } else {
            return pkgName.equals(defaultSms);
        }
    }

    public static void shareImage(Context context, String packageName, String message,
                                  String subject, Uri uri) {
        // A null or empty package name starts nothing.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                if (uri != null) {
                    // Each extra is attached only when present: the stream when uri is non-null,
                    // the subject and text when non-empty.
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                if (!TextUtils.isEmpty(subject)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                if (!TextUtils.isEmpty(message)) {
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                }
                // setPackage limits resolution to the chosen app. FLAG_ACTIVITY_NEW_TASK is
                // required because the context is not an activity; ShareActivity passes its
                // application context.
                intent.setPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Throwable e) {
                // No-op.
            }
        }
    }

    public static void shareText(Context context, String packageName,
                                 String message, String subject, Uri uri) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (uri != null && !"com.facebook.katana".equals(packageName)
                        && !"com.twitter.android".equals(packageName)
                        && !isDefaultSmsApp(context, packageName)) {
                    if (!"com.google.android.apps.plus".equals(packageName)) {
                        intent.setType("image/*");
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                if (!TextUtils.isEmpty(subject)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                if (!TextUtils.isEmpty(message)) {
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    // The message goes into "sms_body" and "content" as well as EXTRA_TEXT, for
                    // receivers that read those keys.
                    intent.putExtra("sms_body", message);
                    intent.putExtra("content", message);
                }
                intent.setPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Throwable e) {
                // No-op.
            }
        }
    }

    /**
     * Share with all apps.
     */
    public static void shareGeneric(Context context, String message, String subject, Uri uri) {
        boolean hasMessage = !TextUtils.isEmpty(message);
        boolean hasSubject = !TextUtils.isEmpty(subject);
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (uri != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (hasMessage) {
                intent.putExtra("sms_body", message);
                intent.putExtra("content", message);
            }
        } else {
            intent.setType("text/plain");
        }
        if (hasSubject) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (hasMessage) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // No-op.
        }
    }

}
