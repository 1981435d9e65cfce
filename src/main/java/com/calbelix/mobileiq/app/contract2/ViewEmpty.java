package com.calbelix.mobileiq.app.contract2;

/**
 * This interface extends {@link BaseView} and declares no further methods.
 */
public interface ViewEmpty extends BaseView {
}
