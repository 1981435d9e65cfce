package com.calbelix.mobileiq.app.view;

/**
 * The feedback history: the reply sync result arrives through onEvent, flagged under
 * key_status_sync_comments.
 */
public interface HistorySyncListener extends BaseView {
}
