/*
 * Static wrapper over the default greenrobot EventBus that posts EventMessage objects as sticky
 * events and checks registration before registering or unregistering.
 */
package com.calbelix.event;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

/**
 * EventBusHelper
 *
 */
public class EventBusHelper {

    /**
     * Both post methods behave the same; a sticky EventMessage replaces the previous one and
     * reaches subscribers that register later.
     */
    public static void postStickyEvent(final String key, final Bundle extras) {
        EventBus.getDefault().postSticky(new EventMessage(key, extras));
    }

    public static void postStickyMessage(final String key, final Bundle extras) {
        EventBus.getDefault().postSticky(new EventMessage(key, extras));
    }

    // 尝试注册
    public static void registerSafely(final Object subscriber) {
        // EventBus throws if a subscriber registers twice, so the check skips subscribers that are
        // already registered.
        if (!isRegistered2(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    // 尝试注销
    public static void unregisterSafely(final Object subscriber) {
        if (isRegistered2(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    // 检查注册状态
    public static boolean isRegistered2(final Object subscriber) {
        //noinspection ConstantConditions
        return EventBus.getDefault().isRegistered(subscriber);
    }

}
