/*
 * An edit-text preference whose dialog can be held back or forced open. Normally showDialog runs
 * an optional callback and then opens the dialog, unless setSkipDialog(true) was called.
 * performClickOn clears dialogEnabled and clicks the preference; if that click reaches showDialog,
 * the dialog opens without the callback or the skip check. dialogEnabled is set back to true
 * either by that showDialog or when the click cannot be made, so only one call is affected.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.View;

public class EditTextStringPreference extends EditTextPreference {

  public EditTextStringPreference(Context context) {
    super(context);
  }

  public EditTextStringPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EditTextStringPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @SuppressWarnings("deprecation")
  public EditTextStringPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    // The whole text is selected when the field gains focus.
    getEditText().setSelectAllOnFocus(true);
  }

  @Override
  public boolean callChangeListener(Object newValue) {
    return super.callChangeListener(newValue);
  }

  private boolean skipDialog = false;
  private boolean dialogEnabled = true;
  private Runnable preShowCallback = null;

  @Override
  protected void showDialog(Bundle state) {
    // dialogEnabled is false only between performClickOn and the next showDialog, and it is reset
    // before the dialog opens.
    if (dialogEnabled) {
      if (preShowCallback != null) {
        preShowCallback.run();
      }
      if (!skipDialog) {
        super.showDialog(state);
      }
    } else {
      dialogEnabled = true;
      super.showDialog(state);
    }
  }

  public void setPreShowCallback(Runnable preShowCallback) {
    this.preShowCallback = preShowCallback;
  }

  public void setSkipDialog(boolean skip) {
    skipDialog = skip;
  }

  public void performClickOn(PreferenceScreen preferenceScreen) {
    // Cleared before the click so that the showDialog call reached from it sees the flag.
    dialogEnabled = false;
    try {
      // Calls performClick(PreferenceScreen) by reflection. If the lookup or call fails,
      // dialogEnabled is set back to true.
      getClass().getMethod("performClick", new Class[] { PreferenceScreen.class }).invoke(this, preferenceScreen);
    } catch (Exception e) {
      dialogEnabled = true;
      e.printStackTrace();
    }
  }
}
