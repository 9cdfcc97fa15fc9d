/*
 * Handles clicks on the overflow menu: it hides the menu again and, unless the activity is
 * finishing, shows the lock dialog. The dialog is created on first use with outside-touch cancel
 * turned off and reused afterwards.
 */
package com.lanvavik.battery;

import android.view.View;

import com.lanvavik.report.ReportClient;
import com.lanvavik.ui.CustomDialog;

final class ChargingActivity$5 implements View.OnClickListener {
    final ChargingActivity $this;

    ChargingActivity$5(ChargingActivity activity) {
        $this = activity;
    }

    @Override
    public void onClick(View v) {
        $this.toggleOverflowMenu();

        if (!$this.isFinishing()) {
            if ($this.lockDialog == null) {
                $this.lockDialog = new ChargingDialog($this);
                $this.lockDialog.setCanceledOnTouchOutside(false);
            }
            CustomDialog.showDialog($this.lockDialog);
            ReportClient.log(2388);
        }
    }
}
