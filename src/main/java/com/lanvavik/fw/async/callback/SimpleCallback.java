/*
 * No-op Callback base; subclasses override onResult for the results they need.
 */
package com.lanvavik.fw.async.callback;

/**
 * A simple utility callback that ignores the result.
 */
public class SimpleCallback<T> implements Callback<T> {
    @Override
    public void onResult(final T out) {
        // Empty
    }
}
