/*
 * Shared animation interpolators, created once and reused: overshoot and anticipate-overshoot with
 * tension 2.0, and a bounce. The fields aren't final, so any caller can replace them.
 */
package com.zenrelia.freeswipe.util;

import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

public final class Interpolators {
    public static Interpolator overshoot = new OvershootInterpolator(2.0F);
    public static Interpolator anticipateOvershoot = new AnticipateOvershootInterpolator(2.0F);
    public static Interpolator bounce = new BounceInterpolator();
}
