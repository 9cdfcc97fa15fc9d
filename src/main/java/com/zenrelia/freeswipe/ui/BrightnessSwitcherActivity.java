/*
 * Shows a small brightness popup whose seek bar runs from 0 to the SettingsToggles range, with
 * progress measured as an offset above minBrightness. Dragging updates the percentage text and,
 * when a light sensor is present, the window brightness. Releasing writes the clamped value to the
 * system brightness setting. The activity closes on pause or on a tap on its outer layout.
 */
package com.zenrelia.freeswipe.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.core.settings.SettingsToggles;
import com.zenrelia.freeswipe.core.process.ProcessBaseActivity;

public class BrightnessSwitcherActivity extends ProcessBaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SettingsToggles.ToggleListener {
    private Drawable sliderDrawable;
    private Drawable sliderPressedDrawable;
    private SeekBar seekBar = null;
    private TextView brightnessText = null;
    private Context context;
    private SettingsToggles brightnessManager;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.float_switcher_brightness_activity);
        this.findViewById(R.id.float_switcher_layout).setOnClickListener(this);
        this.context = this.getApplicationContext();
        this.brightnessManager = SettingsToggles.getInstance(this.context);
        this.seekBar = this.findViewById(R.id.float_switcher_brightness_seekbar);
        // Progress 0 means minBrightness, so the bar's maximum is the range rather than the
        // absolute maximum brightness.
        this.seekBar.setMax(this.brightnessManager.getBrightnessRange());
        this.brightnessText = this.findViewById(R.id.float_switcher_brightness_textview);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.sliderDrawable = this.getResources().getDrawable(R.drawable.slider);
        this.sliderPressedDrawable = this.getResources().getDrawable(R.drawable.slider_pressed);
        // Integer percentage, truncated; for example, level 50 with range 200 shows 25.
        this.brightnessText.setText(this.context.getString(R.string.switcher_brightness, new Object[]{Integer.valueOf(this.brightnessManager.getBrightnessLevel() * 100 / this.brightnessManager
                .getBrightnessRange())}));
    }

    public void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        // Finishing on pause makes the popup close whenever the activity leaves the foreground.
        this.finish();
    }

    public void onStart() {
        super.onStart();
        this.brightnessManager.addListener(this);
        // setProgress here is not from the user, so onProgressChanged leaves the text and the
        // window brightness alone.
        this.seekBar.setProgress(this.brightnessManager.getBrightnessLevel());
    }

    public void onStop() {
        super.onStop();
        // Undoes onStart's addListener, so the shared SettingsToggles keeps no finished popup.
        this.brightnessManager.removeListener(this);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (this.brightnessManager.lightSensorPresent) {
                this.brightnessManager.setWindowBrightness(this.getWindow(), progress);
            }

            // Same truncated percentage as in onCreate, based on the live progress before it is
            // saved.
            this.brightnessText.setText(this.context.getString(R.string.switcher_brightness, new Object[]{Integer.valueOf(progress * 100 / this.brightnessManager.getBrightnessRange())}));
        }

    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        this.brightnessManager.addListener(this);
        this.seekBar.setThumb(this.sliderPressedDrawable);
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        this.seekBar.setThumb(this.sliderDrawable);
        SettingsToggles manager = this.brightnessManager;
        // Converts the offset back to an absolute value; for example, progress 100 with
        // minBrightness 10 writes 110. The clamps below keep any result between minBrightness and
        // maxBrightness.
        int brightness = seekBar.getProgress() + manager.minBrightness;
        if (brightness < manager.minBrightness) {
            brightness = manager.minBrightness;
        }

        if (brightness > manager.maxBrightness) {
            brightness = manager.maxBrightness;
        }

        // Writing a system setting needs the permission to change system settings, otherwise the
        // platform rejects the call.
        Settings.System.putInt(this.context.getApplicationContext().getContentResolver(), "screen_brightness", brightness);
    }

    public void onClick(View v) {
        this.finish();
    }

    // The popup shows only brightness, so the Wi-Fi and mobile-data callbacks change nothing here.
    public void refreshWifiState() {
    }

    public void showWifiName(String wifiName) {
    }

    public void scheduleWifiCheck() {
    }
}
