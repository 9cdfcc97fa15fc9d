/*
 * Handles clicks on offer cards: binds a ClickBinderListener to a card's view, and on a click
 * opens the offer's click URL (or its download URL) in the app that handles it.
 */
package com.pribetix.stark.nativeads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

public final class ClickTracker {
    private final Context context;

    public ClickTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void bindClickListener(View view, ClickBinderListener listener) {
        view.setOnClickListener(listener);
    }

    void openTarget(NativeAdBase ad) {
        Object url = ad.getExtras().get("union_click_url");
        if (url == null || TextUtils.isEmpty(url.toString())) {
            url = ad.getExtras().get("union_download_url");
        }
        if (url == null || TextUtils.isEmpty(url.toString())) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
