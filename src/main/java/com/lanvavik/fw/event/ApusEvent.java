/*
 * Immutable event pairing an integer id with any payload; toString shows only the id, never the
 * data.
 */
package com.lanvavik.fw.event;

/**
 * 消息对象封装
 */
public final class ApusEvent {
    /**
     * 消息id.
     */
    public final int id;
    /**
     * 消息携带的参数.
     */
    public final Object data;

    /**
     * 消息对象封装.
     *
     * @param id   消息id.
     * @param data 消息携带的参数.
     */
    public ApusEvent(final int id, final Object data) {
        this.id = id;
        this.data = data;
    }

    @Override
    public final String toString() {
        return "ApusEvent{"
                + "id=" + id
                + '}';
    }
}
