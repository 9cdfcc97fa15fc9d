/*
 * Small view helpers: converting dp to pixels, showing a toast built from the app's own layout,
 * and finding the deepest child view under a point.
 */
package com.zenrelia.freeswipe.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrelia.freeswipe.R;

public final class ViewUtils {
    
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
    
    /**
     * The toast is already shown when it is returned, so callers should not call show again.
     */
    public static Toast makeToast(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View view = inflater.inflate(R.layout.toast_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.toast_text);
        textView.setText(text);
        
        toast.setView(view);
        
        toast.setDuration(duration);
        
        toast.show();
        
        return toast;
    }
    
    public static Toast makeToast(Context context, int text_id) {
        return makeToast(context, context.getResources().getString(text_id), Toast.LENGTH_SHORT);
    }

    /**
     * Scans children from last to first, so the topmost child wins. It descends into any ViewGroup
     * that is not of the given class, and returns the first other child whose hit rect contains
     * the point, or the last group entered if nothing matches.
     */
    public static View findChildAt(ViewGroup view, int x, int y, Class<? extends View> breakOnAssignableChild) {
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            View child = view.getChildAt(i);
            if (child instanceof ViewGroup && !breakOnAssignableChild.isInstance(child)) {
                view = (ViewGroup) child;
                x -= child.getLeft();
                y -= child.getTop();
                // Setting i to the new child count makes the loop's decrement restart at the last
                // child of the group just entered.
                i = view.getChildCount();
            } else {
                child.getHitRect(hitRect);
                if (hitRect.contains(x, y)) {
                    return child;
                }
            }
        }
        
        return view;
    }
    
    /**
     * One shared scratch rect, overwritten on every hit test.
     */
    private static final Rect hitRect = new Rect(); // Temp
    
}
