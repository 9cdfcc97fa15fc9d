/*
 * Shows a bottom-anchored rating prompt that loops a hint animation and, when the user taps the
 * star or the right button, logs event 1001, writes two preferences, opens the store page for the app's
 * package name and closes itself. Each cycle runs three animator sets in order: click shrinks the
 * hand and resets the stars, release grows the hand back, and bump enlarges the star and marks
 * every child of the star row selected. The sequence restarts 1500 ms after each run until the
 * dismiss listener sets the dismissed flag. The show listener clears that flag, so a dialog shown
 * again resumes looping.
 */
package com.zenrelia.freeswipe.ui.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.zenrelia.freeswipe.R;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.util.DeviceUtils;
import com.zenrelia.freeswipe.util.Prefs;

import org.obvabex.common.sysinfo.MarketHelper;

public final class RateDialog extends Dialog implements View.OnClickListener {
    private Context context;
    /**
     * Checked twice, when the sequence ends and again when the delayed restart fires, because the
     * dialog can close during the 1500 ms pause.
     */
    private boolean dismissed;
    public RateDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.rate_dialog);
        getWindow().setWindowAnimations(R.style.dialog_translate_anim);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.context = context;
        setCanceledOnTouchOutside(true);
        final View starView = findViewById(R.id.rate_star);
        View hand = findViewById(R.id.rate_hand);
        final LinearLayout starLayout = findViewById(R.id.rate_star_layout);
        AnimatorSet click = new AnimatorSet();
        click.playTogether(ObjectAnimator.ofFloat(hand, "scaleX", 1,0.8f),
                ObjectAnimator.ofFloat(hand, "scaleY", 1,0.8f));
        click.setStartDelay(500);
        click.setDuration(100);
        click.setInterpolator(new OvershootInterpolator());
        // Undoes what the previous cycle left behind. Bump ends with the star at scale 1.3 and all
        // stars selected, so each loop starts again from unselected stars at scale 1.
        click.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                int childCount = starLayout.getChildCount();
                for(int i = 0;i < childCount;i++) {
                    starLayout.getChildAt(i).setSelected(false);
                }
                starView.setScaleX(1);
                starView.setScaleY(1);
            }
        });
        AnimatorSet release = new AnimatorSet();
        release.playTogether(ObjectAnimator.ofFloat(hand, "scaleX", 0.8f,1),
                ObjectAnimator.ofFloat(hand, "scaleY", 0.8f,1));
        release.setDuration(200);
        release.setInterpolator(new AccelerateInterpolator());
        AnimatorSet bump = new AnimatorSet();
        bump.playTogether(ObjectAnimator.ofFloat(starView, "scaleX", 1,1.3f),
                ObjectAnimator.ofFloat(starView, "scaleY", 1,1.3f));
        bump.setDuration(100);
        bump.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                int childCount = starLayout.getChildCount();
                for(int i = 0;i < childCount;i++) {
                    starLayout.getChildAt(i).setSelected(true);
                }
            }
        });
        // One cycle lasts about 900 ms: a 500 ms start delay plus 100 ms for click, 200 ms for
        // release and 100 ms for bump, followed by the 1500 ms pause.
        final AnimatorSet sequence = new AnimatorSet();
        sequence.playSequentially(click,release,bump);
        sequence.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!dismissed)
                    starView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!dismissed)
                                sequence.start();
                        }
                    }, 1500);
            }
        });
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dismissed = false;
                sequence.start();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The flag is set before end() on purpose. end() fires the sequence's end
                // listener, which must see dismissed as true so that it does not schedule another
                // run.
                dismissed = true;
                sequence.end();
            }
        });
        // This is the same view as starView. Clicks on it and on btn_right go to onClick below.
        findViewById(R.id.rate_star).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
    }


    /**
     * Any Throwable from the platform dismiss is swallowed, so closing the dialog never throws to
     * callers.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rate_star:
            // Both ids share one path. Key sp_key_show_rate is set to 3 and sp_key_auto_show_rate
            // to false, so code that reads these keys sees the prompt as handled.
            case R.id.btn_right:
                StatsReporter.logEvent(1001);
                Prefs.putInt(context,"sp_key_show_rate",3);
                Prefs.putBoolean(context,"sp_key_auto_show_rate",false);
                MarketHelper.openStorePage(context,context.getPackageName());
                break;
        }
        // Runs for every click, including views outside the two cases, so any handled click closes
        // the dialog.
        DeviceUtils.dismissDialogSafely(this);
    }
}
