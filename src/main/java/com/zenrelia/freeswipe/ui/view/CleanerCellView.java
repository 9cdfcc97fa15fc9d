/*
 * Cell that starts a memory clean when tapped and reports the freed amount in a toast. A tap
 * passes a CleanTask built on the ProcessCleaner from setupView to
 * BackgroundExecutor.getInstance().execute. It does not do this while a clean is running or within 20
 * seconds of the last one. onTotalPss, the ScanListener callback, receives the PSS in KB, ends the
 * cleaning state, passes on a ResultTask and builds the result toast. Every tap also calls
 * floatWindowManager.onBackPressed and reports a stats event.
 */
package com.zenrelia.freeswipe.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.core.process.ProcessCleaner;
import com.zenrelia.freeswipe.core.process.CleanTask;
import com.zenrelia.freeswipe.core.process.ResultTask;
import com.zenrelia.freeswipe.core.process.ProcessCleaner.ScanListener;
import com.zenrelia.freeswipe.util.DeviceUtils;
import com.zenrelia.freeswipe.util.ViewUtils;
import org.obvabex.common.concurrent.BackgroundExecutor;

public class CleanerCellView extends AbsCellView implements View.OnClickListener, ScanListener {

    /**
     * Static, so the 20-second gap is shared by every cleaner cell in the process rather than kept
     * per view.
     */
    private static long lastCleanTime;
    /**
     * Device total memory, read once in setupView; it is the divisor for the percentage shown in
     * the result toast.
     */
    private long totalBytes;
    /**
     * True from the tap that starts a clean until onTotalPss; taps in between only cancel the
     * toast.
     */
    private boolean cleaning;
    private ImageView highlightView;
    private long pendingBytes = 0;
    /**
     * Signed value from setAttentionProgress; the highlight uses only its magnitude.
     */
    private float attentionProgress;
    /**
     * Kept so that a newer toast or a tap can cancel the one still showing.
     */
    private Toast toast = null;
    private ProcessCleaner cleaner;

    public CleanerCellView(Context context) {
        super(context);
    }

    public CleanerCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CleanerCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void setupView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cell_view_cleaner, this);
        setBackgroundResource(R.drawable.selector_cell_bg);

        totalBytes = DeviceUtils.getTotalMemory();
        cleaner = new ProcessCleaner(context, this);

        highlightView = findViewById(R.id.highlight_view);

    }

    @Override
    public final void onTotalPss(long bytes) {
        cleaning = false;
        pendingBytes = bytes;

        if (cleaner != null) {
            BackgroundExecutor.getInstance().execute(new ResultTask(cleaner));
        }

        if (null != toast) {
            toast.cancel();
        }
        // The count is in KB, as PSS and MemTotal are. Shifting right by 10 divides by 1024, and
        // the result is shown with an MB suffix; for example, 524288 gives 512MB. The percentage
        // uses integer division, so 524288 of 2097152 gives 25%.
        long freeDisplaySize = pendingBytes >> 10;
        // A zero result, which includes any count under 1024, shows the other message instead.
        if (freeDisplaySize > 0) {
            toast = ViewUtils.makeToast(
                    getContext(),
                    getResources().getString(
                            R.string.clear_toast_free_swipe,
                            freeDisplaySize + "MB",
                            (100 * pendingBytes / totalBytes) + "%"),
                    Toast.LENGTH_LONG);
        } else
            toast = ViewUtils.makeToast(
                    getContext(),
                    getResources().getString(
                            R.string.clear_toast_no_free_swipe),
                    Toast.LENGTH_LONG);
    }

    @Override
    public void onClick(View v) {
        if (cleaning) {
            if (toast != null)
                toast.cancel();
        } else {
            pendingBytes = 0;
            long interval = System.currentTimeMillis() - lastCleanTime;
            // A negative interval, which happens when the clock moves backwards, also counts as
            // long enough, so the cell cannot stay locked.
            if (interval < 0 || interval > 20000) {
                if (null != cleaner) {
                    lastCleanTime = System.currentTimeMillis();
                    cleaning = true;
                    BackgroundExecutor.getInstance().execute(new CleanTask(cleaner));
                }
            } else {
                if (toast != null)
                    toast.cancel();
                toast = ViewUtils.makeToast(
                        getContext(),
                        getResources().getString(
                                R.string.clear_toast_no_free_swipe),
                        Toast.LENGTH_LONG);
            }
        }
        // Runs on every tap, whether a clean started, was held back by the 20-second gap, or was
        // already running.
        floatWindowManager.onBackPressed();
        StatsReporter.logEvent(1013);
    }

    @Override
    protected final void refresh() {
        TextView titleView = findViewById(R.id.title_view);
        // Unlike CellView, the title view is looked up on every refresh and the base refresh is
        // not called.
        titleView.setText(itemInfo.getTitle());
        Drawable iconDrawable = itemInfo.getIcon();
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
    }

    public float getAttentionProgress() {
        return attentionProgress;
    }

    public void setAttentionProgress(float progress) {
        attentionProgress = progress;
        // Negative progress gives the same highlight as positive: -0.4 and 0.4 both set alpha to
        // 0.4.
        highlightView.setAlpha(Math.abs(progress));
    }
}
