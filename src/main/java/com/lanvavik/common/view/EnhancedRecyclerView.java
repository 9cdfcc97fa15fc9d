/*
 * A RecyclerView that shows every touch it dispatches to a listener before handling it.
 */
package com.lanvavik.common.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EnhancedRecyclerView extends RecyclerView {
    public interface DispatchTouchListener {
        void onDispatchTouchEvent(MotionEvent ev);
    }

    private DispatchTouchListener dispatchTouchListener;

    public EnhancedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null stops the reporting; a later call replaces the earlier listener.
     */
    public void setOnDispatchTouchEvent(DispatchTouchListener listener) {
        dispatchTouchListener = listener;
    }

    /**
     * The listener sees each event before normal dispatch, including ones a child will take. It
     * cannot consume the event or change the result, which is always what RecyclerView's own
     * dispatch returns.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (dispatchTouchListener != null) {
            dispatchTouchListener.onDispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
