/*
 * The settings screen's on/off toggle: a CompoundButton, so a tap flips it and reports to its
 * OnCheckedChangeListener; its track drawable shows the checked state.
 */
package com.zenrelia.freeswipe.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class Switch extends CompoundButton {

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
