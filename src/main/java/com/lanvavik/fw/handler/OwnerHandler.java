/*
 * A Handler that holds its owner weakly and hands each message to onOwnerMessage while the owner
 * lives; once the owner is collected, messages are dropped.
 */
package com.lanvavik.fw.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class OwnerHandler extends Handler {
    private final WeakReference<Object> ownerRef;

    public OwnerHandler(Object owner, Looper looper) {
        super(looper);
        this.ownerRef = new WeakReference<Object>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
        final Object owner = ownerRef.get();
        if (owner != null) {
            onOwnerMessage(owner, msg);
        }
    }

    protected abstract void onOwnerMessage(Object owner, Message msg);
}
