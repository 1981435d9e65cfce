/*
 * Interface for loaded JSON, step progress, a test view reset, cancellation and retry.
 */
package com.calbelix.mobileiq.app.view;

import org.json.JSONObject;

public interface DiagnoseView extends BaseView {
  void onJsonLoaded(JSONObject json);

  void setProgress(int step);

  void resetTestView();

  void onTestCancelled();

  void onRetry();
}
