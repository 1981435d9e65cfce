/*
 * Interface for text input plus confirm, cancel and reset actions.
 */
package com.calbelix.mobileiq.app.view;

public interface InputView extends BaseView {
  void onInput(String data);

  void onConfirm();

  void onCancel();

  void onReset();
}
