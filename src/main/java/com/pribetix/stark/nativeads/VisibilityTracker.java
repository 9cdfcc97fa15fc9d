/*
 * Tracks registered views and, after the host view's tree signals an upcoming draw, runs one
 * visibility pass 100 ms later on the handler's thread. The pass reads every entry of the
 * weak-keyed map and asks VisibilityChecker for the on-screen area ratio of each view. Each view
 * is put into a visible list if it meets its visible threshold, or a hidden list if it is below
 * its hidden threshold. Both lists go to the listener and are then cleared. The checkScheduled
 * flag is shared between scheduleCheck and the task, so many pre-draw callbacks collapse into a
 * single pending pass.
 */
package com.pribetix.stark.nativeads;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The Visibility Tracker keeps track of views and, on each scheduled check, reports to a
 * VisibilityListener which tracked views meet their visible threshold and which fall below
 * their hidden threshold.
 */
final class VisibilityTracker {
  long lastCheckTime = 0;
  VisibilityListener listener;

  // Using a weak-keyed HashMap to avoid leaks.
  final Map<View, TrackedView> trackedViews = new WeakHashMap<View, TrackedView>(10);

  final VisibilityChecker visibilityChecker;

  /**
   * Set by scheduleCheck and cleared when the task starts, so at most one check is waiting on the
   * handler at any time.
   */
  boolean checkScheduled;
  private final Handler handler;
  private final VisibilityCheckTask checkTask;
  WeakReference<View> hostView;
  ViewTreeObserver.OnPreDrawListener preDrawListener;

  final ArrayList<View> pendingViews = new ArrayList<View>(50);

  /*
   * The TrackedView class is a container class with the host view, the visible and hidden
   * thresholds and a timestamp.
   */
  static final class TrackedView {
    /**
     * Passed to isVisiblePercent as its hostView argument, so only its attachment (a non-null
     * parent) is tested, never its area.
     */
    View view;
    int visibleThreshold;
    long timestamp;
    int hiddenThreshold;
  }

  static final class VisibilityChecker {
    final private Rect visibleRect = new Rect();

    /**
     * Compares areas with integer multiplication instead of a division. For a 100x200 view with a
     * 100x100 visible part, 100*10000 = 1,000,000 >= 50*20000 = 1,000,000, so it passes at 50 but
     * fails at 51. Longs keep large views from overflowing.
     */
    boolean isVisiblePercent(View hostView, View view, int minPercentageViewed) {
      // A missing or non-VISIBLE view, or a detached host, counts as not visible at every
      // threshold, including 0.
      if (view == null
          || view.getVisibility() != View.VISIBLE
          || hostView.getParent() == null) {
        return false;
      }

      // getGlobalVisibleRect returns false when no part of the view is on screen. The shared
      // visibleRect is overwritten on every call.
      if (!view.getGlobalVisibleRect(visibleRect)) {
        return false;
      }

      long visibleViewArea = (long) visibleRect.height() * visibleRect.width();
      long totalViewArea = (long) view.getHeight() * view.getWidth();
      // A view that has not been laid out has area 0, and 100*visible >= threshold*0 would
      // otherwise be true at any threshold.
      if (totalViewArea <= 0) {
        return false;
      }

      if (100 * visibleViewArea >= minPercentageViewed * totalViewArea) {
        return true;
      }
      return false;
    }
  }

  /**
   * new Handler() binds to the calling thread's Looper, so construct this on a looper thread,
   * normally the main thread. Checks then run there. If the tree observer is dead or setup throws,
   * the error is printed and no automatic checks are scheduled.
   */
  public VisibilityTracker(View hostView) {
    visibilityChecker = new VisibilityChecker();
    handler = new Handler();
    checkTask = new VisibilityCheckTask();
    try {
      this.hostView = new WeakReference<View>(hostView);
      final ViewTreeObserver viewTreeObserver = hostView.getViewTreeObserver();
      if (viewTreeObserver.isAlive()) {
        preDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {
              @Override
              public boolean onPreDraw() {
                // Returning true lets the draw continue. Each frame only requests a check, and
                // scheduleCheck throttles repeated requests.
                scheduleCheck();
                return true;
              }
            };
        viewTreeObserver.addOnPreDrawListener(preDrawListener);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  final void untrack(View view) {
    trackedViews.remove(view);
  }

  /** Schedules a visibility check that will be run 100 ms later. */
  final void scheduleCheck() {
    if (!checkScheduled) {
      checkScheduled = true;
      handler.postDelayed(checkTask, 100);
    }
  }

  final class VisibilityCheckTask implements Runnable {
    // List of visible Views gets reused over every check to minimize allocations.
    private final ArrayList<View> visibleViews = new ArrayList<View>();

    // List of hidden Views gets reused over every check to minimize allocations.
    private final ArrayList<View> hiddenViews = new ArrayList<View>();

    @Override
    public final void run() {
      // Cleared before the scan so that a draw triggered during the listener callback can schedule
      // the next pass.
      checkScheduled = false;

      for (final Map.Entry<View, TrackedView> entry : trackedViews.entrySet()) {
        final View view = entry.getKey();
        final int minVisiblePercentage = entry.getValue().visibleThreshold;

        final int minHiddenPercentage = entry.getValue().hiddenThreshold;
        final View hostView = entry.getValue().view;

        // Checks whether the view is at least minVisiblePercentage visible.
        if (visibilityChecker.isVisiblePercent(hostView, view, minVisiblePercentage)) {
          visibleViews.add(view);
        } else if (!visibilityChecker.isVisiblePercent(hostView, view, minHiddenPercentage)) {
          hiddenViews.add(view);
        }
      }

      if (listener != null) {
        // These are the reused lists, emptied right after this call, so the listener must copy
        // anything it wants to keep.
        listener.onVisibilityChanged(visibleViews, hiddenViews);
      }

      visibleViews.clear();
      hiddenViews.clear();
    }
  }

  /**
   * The VisibilityListener receives the visible and hidden views after each check.
   */
  interface VisibilityListener {
    void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews);
  }
}
