/*
 * A full-screen progress dialog built from the loading_progress layout. It ignores back presses
 * and outside touches, so only code can close it, as WallpaperSetTask does in onPostExecute.
 */
package com.zenrelia.freeswipe.ui.wallpaper;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;

import com.zenrelia.freeswipe.R;

public final class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.loading_progress);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
