/*
 * The settings screen's row actions: share opens the app's share sheet, feedback writes a mail to
 * the developer and upgrade opens the app's store page.
 */
package com.zenrelia.freeswipe.common.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.common.snsshare.ShareActivity;

import org.obvabex.common.sysinfo.MarketHelper;

public final class AppActions {

    public static void share(Activity activity, String message, String subject) {
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("extra_sns_message", message);
        intent.putExtra("extra_sns_subject", subject);
        activity.startActivity(intent);
    }

    public static void openFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // No mail app.
        }
    }

    public static void openUpgrade(Activity activity) {
        MarketHelper.openStorePage(activity, activity.getPackageName());
    }
}
