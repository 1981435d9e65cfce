/*
 * Interface for level and count updates plus started and complete events.
 */
package com.calbelix.mobileiq.app.view;

public interface SpeedView extends BaseView {
  void setLevel(int level);

  void setCount(int count);

  void onStarted();

  void onComplete();
}
