package com.calbelix.mobileiq.app.view;

import android.os.Bundle;

import com.calbelix.mobileiq.app.ModelListener;

/**
 * What every screen offers its presenter: requests answered directly, results with their
 * callback, status codes with a text, data bundles and short messages. Each does nothing unless the
 * screen overrides it.
 */
public interface BaseView {
    default Object onAction(int actionType, Bundle action) {
        return null;
    }

    default void onResult(ModelListener.ResultCallback callback, int resultCode, Bundle resultData) {
    }

    default void onStatus(int type, String status) {
    }

    default void onEvent(Bundle eventData) {
    }

    default void showToast(String message) {
    }
}
