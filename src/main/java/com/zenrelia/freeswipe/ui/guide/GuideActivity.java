/*
 * Shows a full-screen guide overlay in one of two modes chosen by the "guide_extra" int extra.
 * Mode 0 shows the open guide and closes on any tap. Any other value runs the hand and button
 * animations and polls FloatWindowService every 500 ms, closing once the float window is no longer
 * enabled. A broadcast with EXIT_ACTION, or the activity being paused, also closes it, and
 * onDestroy undoes the receiver, animators and polling set up in onCreate.
 */
package com.zenrelia.freeswipe.ui.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.core.process.ProcessBaseActivity;
import com.zenrelia.freeswipe.ui.core.FloatWindowService;

public class GuideActivity extends ProcessBaseActivity implements View.OnClickListener {
	private GuideView guideView = null;

	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		guideView = new GuideView(this);

		overridePendingTransition(R.anim.window_fade_in, R.anim.window_fade_out);
		setContentView(guideView);

		// From KitKat on the status bar becomes translucent; GuideView sets fitsSystemWindows, so
		// its content is still padded clear of the bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.getWindow()
					.addFlags(
							android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		Intent intent = getIntent();
		// A missing extra defaults to 1, so the flip guide with its polling is the default mode.
		int type = intent.getIntExtra("guide_extra", 1);
		if (type == 0) {
			guideView.openGuide.setVisibility(View.VISIBLE);
			guideView.flipGuide.setVisibility(View.GONE);
			guideView.setOnClickListener(this);
		} else {
			guideView.handAnimator.start();
			guideView.fadeAnimator.start();
			// The first check runs on the next pass of the main looper; each check re-posts itself
			// while the window stays enabled.
			handler.sendEmptyMessage(GUIDE_FINISH_CHK);
		}

		IntentFilter filter = new IntentFilter(EXIT_ACTION);
		registerReceiver(exitReceiver, filter);
	}

	private final static String EXIT_ACTION = "com.guide.exit";
	private final static int GUIDE_FINISH_CHK = 60296;

	/**
	 * Created in a field initializer on the main thread, so it is bound to the main looper and
	 * handleMessage runs on the UI thread.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GUIDE_FINISH_CHK:
				boolean windowEnabled = FloatWindowService
						.isFloatWindowEnabled(getApplicationContext());
				if (!windowEnabled) {
					finish();
				} else {
					sendEmptyMessageDelayed(GUIDE_FINISH_CHK, 500);
				}
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means the guide never stays behind once another window takes the
		// foreground.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(exitReceiver);
		guideView.handAnimator.cancel();
		guideView.fadeAnimator.cancel();
		// Passing null removes every pending message; otherwise a queued check could keep
		// re-posting itself every 500 ms after destroy.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Applies the same fade pair on exit that onCreate used on entry.
		overridePendingTransition(R.anim.window_fade_in, R.anim.window_fade_out);
	}

}
