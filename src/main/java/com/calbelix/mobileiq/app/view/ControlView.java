/*
 * Interface with a ready callback and setters for speed, mode and range, plus the DiagnosisKeys
 * constants.
 */
package com.calbelix.mobileiq.app.view;

import com.calbelix.mobileiq.constants.DiagnosisKeys;

public interface ControlView extends BaseView, DiagnosisKeys {
  void onReady();

  void setSpeed(int time);

  void setMode(int mode);

  void setRange(int low, int high);
}
