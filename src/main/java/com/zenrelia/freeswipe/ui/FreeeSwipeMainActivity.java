/*
 * Main settings screen: it shows the version, wires the rate, share, feedback and upgrade rows,
 * and keeps a switch in step with the floating window setting. On early runs it turns the floating
 * window on. On API 21 and up without usage-stats access, it opens a settings screen and then
 * hands over to GuideActivity. Switch changes are written through a content provider and forwarded
 * to FloatWindowService as command 0 when turned on and 1 when turned off.
 */
package com.zenrelia.freeswipe.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.common.actions.AppActions;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.core.process.ProcessBaseActivity;
import com.zenrelia.freeswipe.ui.rate.RateDialog;
import com.zenrelia.freeswipe.ui.core.FloatWindowService;
import com.zenrelia.freeswipe.ui.guide.GuideActivity;
import com.zenrelia.freeswipe.ui.widget.Switch;
import com.zenrelia.freeswipe.util.DeviceUtils;
import com.zenrelia.freeswipe.util.Prefs;
import com.zenrelia.freeswipe.util.UsageStatsHelper;

import org.obvabex.common.sysinfo.PackageHelper;

public class FreeeSwipeMainActivity extends ProcessBaseActivity implements View.OnClickListener {
    /**
     * Created on the main thread during construction, so its delayed message runs there; on
     * delivery it opens GuideActivity with guide_extra 0 and closes this screen.
     */
    private Handler guideHandler = new Handler() {
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            Intent intent = new Intent(FreeeSwipeMainActivity.this, GuideActivity.class);
            intent.putExtra("guide_extra", 0);
            FreeeSwipeMainActivity.this.startActivity(intent);
            FreeeSwipeMainActivity.this.finish();
        }
    };
    private RateDialog rateDialog;
    private Switch floatWindowSwitch;
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
            Context context = FreeeSwipeMainActivity.this;
            try {
                ContentResolver resolver = context.getContentResolver();
                // Any failure of the provider update is swallowed, and the service command below
                // is still sent.
                Uri uri = Uri.parse("content://com.zenrelia.freeswipe.core.externalprovider/put/FloatWindowEnabled");
                ContentValues values = new ContentValues();
                values.put("value", Boolean.valueOf(isChecked));
                resolver.update(uri, values, null, null);
            } catch (Exception e) {
            }

            if(isChecked) FloatWindowService.sendCommand(FreeeSwipeMainActivity.this, 0);
            else FloatWindowService.sendCommand(FreeeSwipeMainActivity.this, 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        int flag;
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, so older versions get the same flags
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flag = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        } else {
            flag = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        }
        this.getWindow().addFlags(flag);

        String versionName = getString(R.string.app_version);
        String build = getString(R.string.app_build);
        TextView versionText = findViewById(R.id.version_text);
        versionText.setText("Ver " + versionName + "." + build);

        // The rate row and its divider are hidden when isInstalled returns false for the given package;
        // the row gets a click handler only otherwise.
        if (!PackageHelper.isInstalled(this, "com.android.vending")) {
            findViewById(R.id.settings_rate).setVisibility(View.GONE);
            findViewById(R.id.rate_line).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_rate).setOnClickListener(this);
        }
        findViewById(R.id.settings_share).setOnClickListener(this);
        findViewById(R.id.settings_feedback).setOnClickListener(this);
        findViewById(R.id.settings_upgrade).setOnClickListener(this);

        floatWindowSwitch = findViewById(R.id.settings_float_window);
        boolean floatWindowEnabled = FloatWindowService.isFloatWindowEnabled(this);
        // Until guide version 1 is stored, a disabled floating window is switched on and that
        // choice is saved, so early launches start with the window enabled.
        if (Prefs.getInt(this, "sp_key_guide_version", 0) != 1 && !floatWindowEnabled) {
            Prefs.putBoolean(this, "sp_key_float_window_enabled", true);
            floatWindowEnabled = true;
        }
        // This click listener does nothing; switch changes are handled by checkedChangeListener,
        // which onResume attaches.
        floatWindowSwitch.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
            }
        });
        if (floatWindowEnabled) {
            FloatWindowService.sendCommand(this, 0);
        }

        // Usage-stats access exists only from API 21. Each settings screen is tried in turn, from
        // usage access to security to general settings, and settingsOpened stays true if any of
        // them started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !UsageStatsHelper.hasUsageStatsPermission(this)) {
            boolean settingsOpened = true;
            try {
                Intent usageIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                usageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(usageIntent);
            } catch (Exception e) {
                try {
                    Intent securityIntent = new Intent("android.settings.SECURITY_SETTINGS");
                    securityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(securityIntent);
                } catch (Exception e1) {
                    try {
                        Intent settingsIntent = new Intent("android.settings.SETTINGS");
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.startActivity(settingsIntent);
                    } catch (Exception e2) {
                        settingsOpened = false;
                    }
                }
            }

            if (settingsOpened) {
                try {
                    // Scheduled only when a settings screen was started; a second later the guide
                    // replaces this screen.
                    this.guideHandler.sendEmptyMessageDelayed(0, 1000L);
                } catch (Exception e) {
                }
            }

            // The ACTION_1 intent is limited to this app's package and carries operation 2; it is
            // sent while sp_key_guide_flip is true, which is its default.
            if (Prefs.getBoolean(this, "sp_key_guide_flip", true)) {
                Intent serviceIntent = new Intent("com.zenrelia.freeswipe.ACTION_1");
                serviceIntent.putExtra("extra_tools_notify_operation", 2);
                serviceIntent.setPackage(this.getPackageName());
                this.startService(serviceIntent);
            }
        } else if (Prefs.getInt(this, "sp_key_guide_version", 0) != 1 && FloatWindowService.isFloatWindowEnabled(this)) {
            // When usage access is already granted or the device runs an older version, a guide
            // that has not reached version 1 opens directly, but only while the floating window is
            // enabled.
            Intent guideIntent = new Intent(this, GuideActivity.class);
            Prefs.putInt(this, "sp_key_guide_version", 1);
            this.startActivity(guideIntent);
        }
    }


    @Override
    public void onClick(View view) {
        // Each row logs its own event id with StatsReporter before acting.
        switch (view.getId()) {

            case R.id.settings_upgrade: {
                StatsReporter.logEvent(1004);
                AppActions.openUpgrade(this);
                break;
            }

            case R.id.settings_feedback: {
                StatsReporter.logEvent(1005);
                AppActions.openFeedback(this);
                break;
            }

            case R.id.settings_rate: {
                StatsReporter.logEvent(1003);
                // The dialog is built on first use and reused afterwards, so repeated taps show
                // the same instance.
                if (this.rateDialog == null) {
                    this.rateDialog = new RateDialog(this);
                }

                DeviceUtils.showDialogSafely(this.rateDialog);
                break;
            }

            case R.id.settings_share: {
                StatsReporter.logEvent(1028);
                AppActions.share(this, this.getResources().getString(R.string.share_message), this.getResources().getString(R.string.share_title));
                break;
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    protected void onRestoreInstanceState(Bundle instanceState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean floatWindowEnabled = FloatWindowService.isFloatWindowEnabled(this);
        // The listener is detached while the stored state is applied, so syncing the switch
        // neither writes to the provider nor sends a service command; it is reattached afterwards.
        this.floatWindowSwitch.setOnCheckedChangeListener(null);
        this.floatWindowSwitch.setChecked(floatWindowEnabled);
        this.floatWindowSwitch.setOnCheckedChangeListener(this.checkedChangeListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs event 1027 every time the screen starts.
        StatsReporter.logEvent(1027);
    }
}
