/*
 * Interface with a single refresh callback, extending BaseView.
 */
package com.calbelix.mobileiq.app.view;

public interface RefreshView extends BaseView {
  void onRefresh();
}
