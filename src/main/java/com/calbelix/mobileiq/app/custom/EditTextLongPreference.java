/*
 * An edit-text preference that stores its value as a long while keeping the text form in its own
 * field. setText accepts only text that parses as a long, treats empty text as 0, and persists and
 * notifies only when the text changes. onSetInitialValue feeds setText either the stored long or
 * the XML default read as a long. An optional callback runs before each dialog, and setSkipDialog
 * can stop the dialog from opening.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class EditTextLongPreference extends EditTextPreference {
  private static final String TAG = "EditTextLongPreference";

  @SuppressWarnings("deprecation")
  public EditTextLongPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  public EditTextLongPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public EditTextLongPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EditTextLongPreference(Context context) {
    super(context);
  }

  private boolean skipDialog = false;

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    // The dialog's field shows this class's text with digits-only input, and all of it is selected
    // when the field gains focus.
    getEditText().setSelectAllOnFocus(true);
    getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    getEditText().setText(text);
  }

  @Override
  public boolean callChangeListener(Object newValue) {
    return super.callChangeListener(newValue);
  }

  /**
   * Runs on every showDialog call, including calls where skipDialog keeps the dialog closed.
   */
  private Runnable preShowCallback = null;
  @Override
  protected void showDialog(Bundle state) {
    if (preShowCallback != null) {
      preShowCallback.run();
    }
    if (!skipDialog) {
      super.showDialog(state);
    }
  }
  
  public void setPreShowCallback(Runnable preShowCallback) {
    this.preShowCallback = preShowCallback;
  }

  public void setSkipDialog(boolean skip) {
    skipDialog = skip;
  }

  private String text;

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // Reads the XML default as text and parses it; a missing or non-numeric default throws
    // NumberFormatException here.
    long l = Long.valueOf(String.valueOf(a.getText(index)));
    return l;
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // On restore, the stored long is read with 0 as the fallback and turned back into text.
    // Otherwise the default is the Long that onGetDefaultValue produced.
    setText(restoreValue ? ("" + this.getPersistedLong(0)) : defaultValue.toString());
  }

  @Override
  public void setText(String text) {
    if (TextUtils.isEmpty(text)) {
      text = "" + 0;
    }
    // Text that is no long, such as more digits than a long holds, is refused: the value stays.
    try {
      Long.parseLong(text);
    } catch (NumberFormatException e) {
      return;
    }
    // TextUtils.equals treats the first call, when this.text is still null, as a change, so the
    // first valid value is always persisted.
    final boolean changing = !TextUtils.equals(this.text, text);
    this.text = text;
    // Persists and notifies only on a real change.
    if (changing) {
      this.persistLong(Long.parseLong(this.text));
      notifyDependencyChange(shouldDisableDependents());
      notifyChanged();
    }
  }

  /** Dependents follow this class's text; the base class's own text field is never set. */
  @Override
  public boolean shouldDisableDependents() {
    return TextUtils.isEmpty(text) || !isEnabled();
  }
}
