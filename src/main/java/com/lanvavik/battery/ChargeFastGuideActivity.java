/*
 * Guide screen offering to switch on the charging lock screen. onCreate sizes the top image to the
 * screen width, widens the open button's touch area once layout has given it a position, raises
 * the stored guide count and last-shown time, and picks the message from the entry_from extra.
 * Tapping the button reports, enables the locker, starts ChargingActivity and closes the guide,
 * and start launches the guide in a new task and reports that it was shown.
 */
package com.lanvavik.battery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavik.common.prefs.PrefsHelper;
import com.lanvavik.report.ReportClient;
import com.lanvavik.fw.image.RemoteBitmapDrawable;
import com.lanvavik.fw.util.DensityUtils;

public class ChargeFastGuideActivity extends Activity {
    private ImageView topImage;
    private Rect touchArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge_fast_guide);
        topImage = findViewById(R.id.charge_fast_guide_topimg);
        {
            // 修改高度
            int sideMarginDp = 25; // dp
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topImage.getLayoutParams();
            // Width is the screen width minus 25 dp on each side, and height keeps a 7:6
            // width-to-height ratio. On a 1080 px screen where 25 dp is 75 px, w = 1080 - 150 =
            // 930 and h = 797.
            int w = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(this, sideMarginDp) * 2;
            int h = (int) (w / 1.1666666f);
            // When the image has no layout params yet, new ones are built and centered
            // horizontally.
            if (layoutParams != null) {
                layoutParams.width = w;
                layoutParams.height = h;
            } else {
                layoutParams = new LinearLayout.LayoutParams(w, h);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            }
            topImage.setLayoutParams(layoutParams);
        }

        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.charge_fast_indicator);
        RemoteBitmapDrawable bgDrawable = new RemoteBitmapDrawable(bg);
        bgDrawable.setSize(DensityUtils.dpToPx(this, 3), 1);
        topImage.setImageDrawable(bgDrawable);

        final TextView openButton = findViewById(R.id.charge_fast_guide_open);
        openButton.setClickable(true);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApplicationContext();
                // 上报
                ReportClient.log(2355);
                // 打开锁屏开关
                LockerSettings.getInstance(
                        getApplicationContext()).setEnabled(getApplicationContext(), true);
                ChargingActivity.start(getApplicationContext(), 1);
                finish();
            }
        });
        openButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int padding = 50;
                // getLeft and the other edges are relative to the parent, so the enlarged rect
                // extends 50 px on every side in the parent's coordinates.
                int left = openButton.getLeft() - padding;
                int top = openButton.getTop() - padding;
                int right = openButton.getRight() + padding;
                int bottom = openButton.getBottom() + padding;
                if(right == 0 || bottom == 0){
                    return;
                }
                // The listener is removed after the first pass that builds the rect, so later
                // layouts don't replace the delegate.
                openButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                touchArea = new Rect(left, top, right, bottom);
                // A TouchDelegate on the parent passes touches inside touchArea to the button, so
                // taps close to it also count as clicks.
                TouchDelegate touchDelegate = new TouchDelegate(touchArea, openButton);
                ((ViewGroup)(openButton.getParent())).setTouchDelegate(touchDelegate);

            }
        });

        LockerSettings settings = LockerSettings.getInstance(getApplicationContext());
        // The count and the time are stored both on the shared LockerSettings object and in the
        // ch_batt preferences, which keeps the in-memory and saved copies the same.
        settings.guideCount++;
        PrefsHelper.setInt("ch_batt", this, "sp_key_battery_locker_guide_count", settings.guideCount);

        settings.previousGuideTime = System.currentTimeMillis();
        PrefsHelper.setLong("ch_batt", this, "sp_key_battery_locker_guide_previous_time", settings.previousGuideTime);

        Intent intent = getIntent();
        if (intent != null) {
            TextView txt = findViewById(R.id.charge_fast_guide_content);
            // A missing extra defaults to 1. Only 2 selects the power-unplugged text, and every
            // other value shows the auto-clean text.
            int entryFrom = intent.getIntExtra("entry_from", 1);
            if(2 == entryFrom){
                txt.setText(R.string.charge_screen_lock_power_unconnect_guide);
            } else {
                txt.setText(R.string.charge_screen_lock_auto_clean_speed);
            }
        }

    }

    public static void start(Context context, int entryFrom) {
        // Any failure to launch is swallowed, and the 2354 report is then skipped too, because it
        // runs after startActivity.
        try {
            Intent i = new Intent(context, ChargeFastGuideActivity.class);
            // NEW_TASK lets this start from a non-Activity context, such as the application
            // context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("entry_from", entryFrom);
            context.startActivity(i);
            ReportClient.log(2354);
        }catch (Exception ex){

        }

    }
}
