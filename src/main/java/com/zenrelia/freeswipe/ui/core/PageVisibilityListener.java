/*
 * Callbacks that FloatWindowView.notifyPageVisibility fires when the panel is shown or parked.
 */
package com.zenrelia.freeswipe.ui.core;

public interface PageVisibilityListener {

	public abstract void onShow();

	public abstract void onHide();
}
