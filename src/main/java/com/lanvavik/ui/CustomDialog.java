/*
 * A Dialog with a fixed style and layout that binds its title, message and button views as soon as
 * it is built. Static helpers show or dismiss any Dialog. They do nothing when the dialog's
 * context is a finishing Activity, act only if the showing state needs to change, and swallow
 * every Throwable so callers never see a failure.
 */
package com.lanvavik.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvavik.battery.R;

/**
 * Customized dialog class which offers methods setting message/title quickly
 */
public class CustomDialog extends Dialog {
    protected View dialogLayout;
    public TextView titleView;
    protected TextView messageView;
    public TextView rightButton;
    public TextView leftButton = null;

    /**
     * The content view is set here so the findViewById calls succeed immediately. Any id missing
     * from the layout leaves its field null.
     */
    private CustomDialog(Context context, int layoutId) {
        super(context, R.style.dialog);
        setContentView(layoutId);
        dialogLayout = findViewById(R.id.dialog_layout);
        titleView = findViewById(R.id.dialog_title);
        messageView = findViewById(R.id.dialog_message);
        rightButton = findViewById(R.id.btn_right);
        leftButton = findViewById(R.id.btn_left);

        setCancelable(true);
    }

    public CustomDialog(Context context) {
        this(context, R.layout.custom_dialog);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final void setMessage(int resId) {
        // Unlike setTitle(int), there is no null check here, so the layout must contain
        // dialog_message.
        messageView.setText(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        // This overload also skips the null check, so the layout must contain dialog_title.
        titleView.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        if (titleView != null) {
            titleView.setText(resId);
        }
    }

    /**
     * Dismiss the dialog in safety
     */
    public void dismissSafely() {
        CustomDialog.dismissDialog(this);
    }

    /**
     * Dismiss the dialog in safety without exception propagation.
     */
    public static void dismissDialog(Dialog dialog) {
        // The finishing check applies only when getContext() is itself an Activity. Otherwise the
        // dialog is dismissed whenever it is showing.
        if (dialog != null) {
            try {
                Context context = dialog.getContext();
                if (context != null && context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing()) {
                        return;
                    }
                }

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Show the dialog in safety without exception propagation.
     */
    public static void showDialog(Dialog dialog) {
        // Calls show only when the dialog is not already showing, so repeated calls are harmless.
        if (dialog != null) {
            try {
                Context context = dialog.getContext();
                if (context != null && context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing()) {
                        return;
                    }
                }

                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            } catch (Throwable e) {
            }
        }
    }
}
