/*
 * Interface for step updates and begin, finish and fail events.
 */
package com.calbelix.mobileiq.app.view;

public interface ProgressView extends BaseView {
  void setStep(int step);

  void onBegin();

  void onFinish();

  void onFail();
}
