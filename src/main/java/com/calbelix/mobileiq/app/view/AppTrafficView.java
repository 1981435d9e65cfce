package com.calbelix.mobileiq.app.view;

/**
 * The traffic monitor: the traffic ranking bundle arrives through onEvent.
 */
public interface AppTrafficView extends BaseView {
}
