package com.lanvavik.fw.async.callback;

/**
 * Callback interface for requests.
 */
public interface Callback<T> {
    /**
     * Receives the result of a request.
     *
     * @param result return value
     */
    void onResult(final T result);
}
