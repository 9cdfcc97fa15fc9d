/*
 * Shows a title-less dialog about turning off the charging lock, attached to an activity that is
 * finished after either button is pressed. The right button disables the locker through
 * LockerSettings and logs one event. The left button only logs another event. Back press logs a
 * third event.
 */
package com.lanvavik.battery;

import android.app.Activity;
import android.view.View;

import com.lanvavik.report.ReportClient;
import com.lanvavik.ui.CustomDialog;

/**
 * Close charging lock dialog.
 */
public final class ChargingDialog extends CustomDialog implements View.OnClickListener {
    /**
     * Cleared in dismissSafely so that a later click no longer finishes the activity.
     */
    private Activity activity;

    /**
     * Constructor.
     * @param context - The context which the dialog is attached to.
     */
    ChargingDialog(Activity context) {
        super(context);
        activity = context;
        titleView.setVisibility(View.GONE);
        setMessage(R.string.battery_dialog_close_message);
        leftButton.setText(R.string.battery_dialog_btn_cancel);
        leftButton.setOnClickListener(this);
        rightButton.setText(R.string.battery_dialog_btn_close);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        getContext().getApplicationContext();

        if (v == rightButton) {
            // Disable the locker.
            LockerSettings settings = LockerSettings.getInstance(getContext());
            // Passing false stops ChargingCoreService and disables its component.
            settings.setEnabled(getContext(), false);
            ReportClient.log(2390);
        } else if (v == leftButton) {
            ReportClient.log(2389);
        }

        // The dialog is dismissed first. The host activity is then finished unless it is already
        // finishing or was cleared.
        CustomDialog.dismissDialog(this);

        // Close activity
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        getContext().getApplicationContext();
        ReportClient.log(2391);
    }

    @Override
    public void dismissSafely() {
        super.dismissSafely();
        activity = null;
    }
}
