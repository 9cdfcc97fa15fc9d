/*
 * Replaces a view's accessibility handling with one that does nothing: no events are sent or
 * filled in, node info is left as received, actions report not performed and no node provider is
 * offered. A view using it keeps its own information out of accessibility events and nodes.
 */
package com.zenrelia.freeswipe.ui.core;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

/**
 * 空实现的AccessibilityDelegate<br>
 * <li>该类的所有方法都是空实现
 */
public final class NoOpAccessibilityDelegate extends View.AccessibilityDelegate {
    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        return false;
    }

    @Override
    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return false;
    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
    }

    /**
     * Returning false keeps a child's event request from going further up the hierarchy.
     */
    @Override
    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return false;
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
        // null means the host offers no custom node provider.
        return null;
    }
}
