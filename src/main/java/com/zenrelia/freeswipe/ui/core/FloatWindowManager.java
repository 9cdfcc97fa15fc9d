/*
 * Drives the floating panel's window with an int state: 0 is not showing, 1 is set when restore
 * starts showing, 3 when hiding starts, and 0 and 2 count as settled. expand adds the view to the
 * WindowManager once, off screen, unfocusable and with drawing off. restore moves it to 0,0, makes
 * it focusable, starts the deferred flip-in and registers the home-key and call-state listeners.
 * hideIfShowing starts the flip-out, and updateLayout parks the window off screen again and
 * removes those listeners. prepareAnimations rebuilds the cell animator sets before every expand
 * or restore, and all placements mutate one cached LayoutParams.
 */
package com.zenrelia.freeswipe.ui.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.zenrelia.startup.AppInitializer;
import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.core.model.item.ItemCounters;
import com.zenrelia.freeswipe.core.model.wallpaper.OnlineWallpaperManager;
import com.zenrelia.freeswipe.ui.view.AbsCellView;
import com.zenrelia.freeswipe.ui.view.CellLayout;
import com.zenrelia.freeswipe.ui.view.CellLayoutAnimator;
import com.zenrelia.freeswipe.util.CellThumbnail;
import com.zenrelia.freeswipe.util.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面窗口控制器，负责控制窗口的展开、缩放及关闭动画的播放
 * <p/>
 */
public final class FloatWindowManager {

	public final Context context;
	/**
	 * Built once by createLayoutParams and changed in place by expand, restore and updateLayout,
	 * so each of them must set x, y, orientation and the focus flag itself.
	 */
	private WindowManager.LayoutParams layoutParams;
	public FloatWindowView floatWindow;

	/**
	 * Wallpaper source recorded by prepareAnimations through cellLayout.floatWindowManager; a
	 * change from the stored value forces the wallpaper image and thumbnails to be redrawn.
	 */
	public String source;

	public int state;

	public HomeKeyWatcher homeKeyWatcher = null;
	/**
	 * Reloaded from prefs while true; once cleared after the first show, it stays false for this
	 * object's lifetime.
	 */
	private boolean firstTimeShow = true;

	public final Handler handler = new Handler();

	/**
	 * Home and recent-apps presses act like back, so they close the panel only when it is fully
	 * open.
	 */
	private HomeKeyWatcher.HomeKeyCallback homeKeyCallback = new HomeKeyWatcher.HomeKeyCallback() {
		public final void onHomeKey() {
			onBackPressed();
		}

		public final void onRecentAppsKey() {
			onBackPressed();
		}
	};

	public final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public final void onCallStateChanged(int state,
				String incomingPhoneNumber) {
			switch (state) {
			// An incoming call hides the panel if it is showing; other call states are ignored.
			case TelephonyManager.CALL_STATE_RINGING:
				hideIfShowing();
				break;
			default:
				break;
			}
		}
	};

	public StateListener stateListener;

	public final boolean isShowing() {
		// Any non-zero state counts, including opening (1) and closing (3).
		return state != 0;
	}

	public final boolean isSettled() {
		// False only while opening or closing, i.e. states 1 and 3.
		return 2 == state || state == 0;
	}
	
	// 初始化悬浮窗口
	public FloatWindowManager(Context context) {
		this.context = context;

		homeKeyWatcher = new HomeKeyWatcher(context);
		homeKeyWatcher.callback = homeKeyCallback;

		// floatWindow is always null on entry, so the view is always created here and receives
		// this manager before the constructor finishes.
		if (floatWindow == null) {
			floatWindow = new FloatWindowView(context, this);
			floatWindow.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					onBackPressed();
				}
			});
			floatWindow.setOnKeyListener(new View.OnKeyListener() {
				public final boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						onBackPressed();
					}
					// Returning false lets the key event keep propagating after the panel is asked
					// to close.
					return false;
				}
			});
		}

		// Creates the cached params early so later placements reuse the same object.
		createLayoutParams();
	}

	public final boolean restore(int launchMode, int touchY) {
		final Resources resources = context.getResources();
		final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		boolean done;

		// Already showing: reports success while opening or open (1 or 2), and failure while
		// closing (3).
		if (state != 0) {
			done = state == 1 || state == 2;
		} else {
			if (firstTimeShow) {
				firstTimeShow = Prefs.getBoolean(
						context,
						"sp_key_float_window_first_time_show",
						true);
			}

			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams layoutParams = createLayoutParams();
			done = false;
			try {
				prepareAnimations(launchMode, touchY);
				// Moving to the origin brings the window on screen; clearing FLAG_NOT_FOCUSABLE
				// lets it receive the back key.
				layoutParams.x = 0;
				layoutParams.y = 0;
				layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				// Drawing is re-enabled before setFlipped(true) so the deferred flip-in runs on
				// the frame that updateViewLayout triggers.
				floatWindow.setIgnoreDrawing(false);
				floatWindow.setFlipped(true, false);
				windowManager.updateViewLayout(floatWindow, layoutParams);
				floatWindow.notifyPageVisibility(View.VISIBLE);

				HomeKeyWatcher homeKeyWatcher = this.homeKeyWatcher;
				// receiverRegistered is set here so that HomeKeyWatcher.unregister later removes
				// the receiver exactly once.
				if (homeKeyWatcher.receiver != null) {
					homeKeyWatcher.receiverRegistered = true;
					homeKeyWatcher.context.registerReceiver(
							homeKeyWatcher.receiver,
							homeKeyWatcher.intentFilter);
				}

				// In its own try so that a failure to listen for call state does not stop the
				// panel from showing.
				try {
					TelephonyManager telephonyManager = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				} catch (Exception e) {
				}

				setState(1);

				// One-time work on the first show: store the guide flags, broadcast the guide exit
				// and start the app's service with operation 3.
				if (firstTimeShow) {
					firstTimeShow = false;
					Prefs.putBoolean(context,
							"sp_key_guide_flip", false);
					Intent exitGuide = new Intent("com.guide.exit");
					context.sendBroadcast(exitGuide);
					Prefs.putInt(context,
							"sp_key_guide_version", 1);
					Intent intent = new Intent(
							"com.zenrelia.freeswipe.ACTION_1");
					intent.putExtra("extra_tools_notify_operation", 3);
					intent.setPackage(context.getPackageName());
					// In its own try, as the panel already shows when the platform refuses to
					// start the service (e.g. from the background).
					try {
						context.startService(intent);
					} catch (Exception e) {
					}
				}

				StatsReporter.logEvent(1006);
				done = true;
			} catch (Exception e) {
			}
		}
		// False when any step above threw; state then stays 0 unless setState(1) had already run.
		return done;
	}

	/**
	 * Opens the parked panel from the given side, or closes it when it is fully open; true only
	 * when it starts opening.
	 */
	public final boolean toggle(int launchMode, int touchY) {
		if (state == 0) {
			return restore(launchMode, touchY);
		}
		onBackPressed();
		return false;
	}

	public final void expand(int launchMode, int touchY) {

		final Resources resources = context.getResources();
		final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams layoutParams = createLayoutParams();

		try {
			// Animations are rebuilt before the view is added, while it still cannot be seen.
			prepareAnimations(launchMode, touchY);
			FloatWindowView floatWindow = this.floatWindow;
			int cellLayoutAnimMode = AppInitializer.getAnimMode();
			CellPageController cellPageController = floatWindow.pageController;
			// Puts cells at their start values for the current animation mode, so the first
			// restore animates from them.
			cellPageController.cellLayout.setupStartValues(cellLayoutAnimMode);
			FlipEffectController flipEffectController = cellPageController.flipEffects;
			flipEffectController.updateAlpha(true, cellLayoutAnimMode);
			if (!AppInitializer.lowEndDevice) {
				flipEffectController
						.setFlippersLayerEnabled(true);
			}

			int widthPixels = displayMetrics.widthPixels;
			int heightPixels = displayMetrics.heightPixels;
			// x and y both become the longer screen side, e.g. 1080x1920 gives 1920, which puts
			// the window fully off screen in either orientation.
			layoutParams.y = widthPixels = Math.max(widthPixels, heightPixels);
			layoutParams.x = widthPixels;
			// BEHIND lets the parked window follow the orientation of whatever is underneath
			// instead of forcing portrait.
			layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			this.floatWindow.setIgnoreDrawing(true);
			// addView throws if the view is already attached, so only the first expand adds it.
			windowManager.addView(this.floatWindow, layoutParams);
		} catch (Exception e) {
			// A refused window (e.g. no overlay permission) leaves the panel unattached, and every
			// later restore fails; the log says why.
			Log.w("FloatWindowManager", "expand failed", e);
		}
	}

	private void prepareAnimations(int launchMode, int touchY) {
		CellPageController pageController = floatWindow.pageController;
		pageController.cellClickListener.refresh();
		pageController.toolClickListener.refresh();
		floatWindow.setCurrentPage(0);

		CellPageController cellPageController = floatWindow.pageController;
		// Only these two launch modes rebuild the cell animations; any other value just refreshes
		// the click listeners and resets the page.
		if (launchMode == 60162 || launchMode == 60161) {
			CellLayout cellLayout = cellPageController.cellLayout;
			String previousSource = cellLayout.floatWindowManager.source;
			String currentSource = OnlineWallpaperManager.getInstance(WallpaperHolder.instance.context)
					.getWallpaperSource();
			if (currentSource == null) {
				currentSource = "INTERNAL";
			}
			cellLayout.floatWindowManager.source = currentSource;

			boolean diffSource = !TextUtils.equals(currentSource, previousSource);
			boolean rebuildNeeded = true;
			// Redrawing the wallpaper and thumbnails is needed when the launch mode changed, the
			// cells were not marked visible, or the wallpaper source changed.
			if (cellLayout.launchMode != launchMode
					|| !cellLayout.visibleFlag || diffSource) {
				rebuildNeeded = true;
			} else {
				rebuildNeeded = false;
			}

			if (diffSource) {
				StatsReporter.logEvent(1032);
			}

			cellLayout.launchMode = launchMode;
			cellLayout.visibleFlag = true;
			DisplayMetrics metrics = cellLayout.getResources()
					.getDisplayMetrics();
			// Cells are always laid out with portrait geometry: a 1920x1080 display gives width
			// 1080 and height 1920.
			int screenWidth = Math.min(metrics.widthPixels,
					metrics.heightPixels);
			int screenHeight = Math.max(metrics.widthPixels,
					metrics.heightPixels);

			CellLayoutAnimator.layoutCells(cellLayout, CellLayout.cellWidth,
					CellLayout.cellHeight, screenWidth, screenHeight);
			final int cellCount = cellLayout.getChildCount();
			int flipTriggeringCell = 0;
			// Old sets lose their listeners so that one finishing late cannot fire attention or
			// flip callbacks for the new run.
			if (cellLayout.primaryAnimatorSet != null) {
				cellLayout.primaryAnimatorSet.removeAllListeners();
			}
			if (cellLayout.secondaryAnimatorSet != null) {
				cellLayout.secondaryAnimatorSet.removeAllListeners();
			}

			cellLayout.primaryAnimatorSet = new AnimatorSet();
			cellLayout.primaryAnimatorSet
					.addListener(cellLayout.attentionListener);
			cellLayout.secondaryAnimatorSet = new AnimatorSet();
			cellLayout.secondaryAnimatorSet
					.addListener(cellLayout.flipListener);

			FlipperPositioner functionPage = cellLayout.internalFunctionController;
			// Also reassigns every flipper's function item; -1 (no usable flipper) is clamped to
			// cell 0.
			flipTriggeringCell = functionPage.findClosestIndex(touchY);
			if (flipTriggeringCell < 0)
				flipTriggeringCell = 0;

			cellLayout.startAttention();

			int animMode = AppInitializer.getAnimMode();
			List<Animator> animators = new ArrayList<Animator>(48);
			List<Animator> reverseAnimators = new ArrayList<Animator>(48);

			// Modes below 5 fade the parent in and out over 480 ms with no per-cell delay. Other
			// modes delay each cell by the flip time offset of the triggering cell minus the
			// cell's own id.
			boolean fadeParent = animMode < 5;
			int flipTriggeringTimeOffset = 0;
			if (fadeParent) {
				final ViewParent parent = cellLayout.getParent();
				ObjectAnimator animator = ObjectAnimator.ofFloat(parent,
						"alpha", 0f, 1f);
				animator.setDuration(480L);
				animators.add(animator);

				animator = ObjectAnimator.ofFloat(parent,
						"alpha", 1f, 0f);
				animator.setDuration(480L);
				reverseAnimators.add(animator);
			} else {
				flipTriggeringTimeOffset = CellLayoutAnimator.getFlipTimeOffset(cellLayout,
						flipTriggeringCell);
			}

			for (int i = 0; i < cellCount; ++i) {
				final View cellView = cellLayout.getChildAt(i);
				if (cellView != null) {
					final AbsCellView cell = (AbsCellView) cellView;
					// The item's ItemCounters double as per-cell timing fields: id is read as the
					// cell's offset, and type, size and lastModified are written below.
					ItemCounters cellElapsedTimes = cell.getItemInfo().counters;

					if (fadeParent) {
						cellElapsedTimes.id = 0;
						cellElapsedTimes.size = 0L;
					}

					// The open animator is built before the timing fields below are rewritten, and
					// the close animator after, so each can see different values.
					Animator openAnim = cell.getVisibilityAnimator(true,
							animMode);
					if (openAnim != null) {
						animators.add(openAnim);
					}

					int cellTimeOffset;
					if (fadeParent) {
						cellTimeOffset = 0;
					} else {
						cellTimeOffset = flipTriggeringTimeOffset
								- cellElapsedTimes.id;
					}
					cellElapsedTimes.type = cellTimeOffset;
					// Example: a flip offset of 4 and an id of 1 give type 3 and size 105;
					// lastModified is always 160.
					cellElapsedTimes.size = cellTimeOffset * 35L;
					cellElapsedTimes.lastModified = 160L;

					Animator closeAnim = cell.getVisibilityAnimator(false,
							animMode);
					if (closeAnim != null) {
						reverseAnimators.add(closeAnim);
					}
				}
			}

			// The open set carries attentionListener and the close set carries flipListener, both
			// attached above.
			cellLayout.primaryAnimatorSet.playTogether(animators);
			cellLayout.secondaryAnimatorSet.playTogether(reverseAnimators);

			if (rebuildNeeded) {
				// Skipped when nothing changed, so thumbnails drawn for the last open are reused.
				cellLayout.wallpaperView.setImageBitmap(WallpaperHolder.instance.getWallpaperBitmap());

				CellThumbnail.drawCellThumbnails(cellLayout, screenWidth, screenHeight);
			}
		}
	}

	public final void hideIfShowing() {
		// Only starts the flip-out; parking the window and removing listeners is left to
		// updateLayout.
		if (state != 0) {
			setState(3);
			floatWindow.setFlipped(false, true);
		}
	}

	// 将悬浮窗移出屏幕并停止监听
	public final void updateLayout(boolean viewChanged) {

		FloatWindowView floatWindow = this.floatWindow;
		if (floatWindow != null) {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			try {
				// True on a switch to landscape, where running cell animations are cancelled
				// first.
				if (viewChanged) {
					floatWindow.reset();
				}

				final WindowManager.LayoutParams layoutParams = createLayoutParams();
				final Resources resources = context.getResources();
				final DisplayMetrics displayMetrics = resources
						.getDisplayMetrics();
				// Same off-screen placement as expand, e.g. 1920 for a 1080x1920 display.
				layoutParams.x = layoutParams.y = Math.max(
						displayMetrics.widthPixels, displayMetrics.heightPixels);
				layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
				layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				floatWindow.setIgnoreDrawing(true);
				windowManager.updateViewLayout(floatWindow, layoutParams);
				floatWindow.notifyPageVisibility(View.GONE);

				// Does nothing unless restore registered the receiver.
				homeKeyWatcher.unregister();

				try {
					TelephonyManager telephonyManager = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
				} catch (Exception e) {
				}

				// Reached only if every step above succeeded; an exception leaves state unchanged.
				setState(0);
			} catch (Exception e) {
			}
		}
	}

	public final void onBackPressed() {
		// Ignored while opening or closing, so back, home, outside clicks and focus loss cannot
		// interrupt an animation.
		if (state == 2) {
			hideIfShowing();
		}
	}

	public final void setState(int newState) {
		// Setting the current state again does nothing and notifies no one.
		if (state != newState) {
			state = newState;
			switch (newState) {
			case 2:
				CellLayout cellLayout = floatWindow.cellLayout;
				// Entering state 2 restarts the attention animation unless it is already running;
				// states 0 and 3 cancel it.
				if (cellLayout.attentionAnimator != null
						&& !cellLayout.attentionAnimator.isRunning()) {
					cellLayout.attentionAnimator.start();
				}
				break;
			case 0:
			case 3:
				floatWindow.cellLayout.cancelAttentionAnimator();
				break;
			default:
				break;
			}
			// The external listener is told first, then the view, which forwards to the cell click
			// listener.
			if (stateListener != null) {
				stateListener.onStateChanged(this, newState);
			}
			if (floatWindow != null) {
				floatWindow.onStateChanged(this, newState);
			}
		}
	}

	private WindowManager.LayoutParams createLayoutParams() {
		if (layoutParams == null) {
			WindowManager.LayoutParams windowManagerLayoutParams = new WindowManager.LayoutParams();
			int windowFlags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
					| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			windowManagerLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			// The flag bits OR'd in below depend on API level and manufacturer; they are set only
			// when the params are first built.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				windowFlags = 218170112;
				if ("meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
					windowFlags = 218104320;
				}
			}

			windowManagerLayoutParams.windowAnimations = R.style.window_animation_style_fade;
			// TYPE_PHONE is a system overlay window, so the app needs overlay permission for
			// addView to succeed.
			windowManagerLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			windowManagerLayoutParams.format = PixelFormat.TRANSLUCENT;
			windowManagerLayoutParams.flags |= windowFlags;
			// Full-screen and translucent, centred horizontally; off-screen parking relies on the
			// large x and y offsets set elsewhere.
			windowManagerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			windowManagerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			windowManagerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams = windowManagerLayoutParams;
		}
		return layoutParams;
	}

	/**
	 * Notified by setState after every real state change, before the view is notified.
	 */
	public interface StateListener {

		public abstract void onStateChanged(FloatWindowManager controller,
				int state);
	}
}
