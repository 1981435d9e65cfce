/*
 * Carries a key and a Bundle of extras through EventBus as one event, with both fields final.
 */
package com.calbelix.event;

import android.os.Bundle;

/**
 * 事件消息
 *
 */
public class EventMessage {

    public final String key;
    public final Bundle extras;

    public EventMessage(final String key, final Bundle extras) {
        this.key = key;
        this.extras = extras;
    }
}
