/*
 * A Preference subclass whose overrides only make the persist and getPersisted methods of
 * android.preference.Preference public, each passing straight through to the base method. Code
 * outside the class can therefore read and write the preference's stored value directly, with the
 * base class's default-value handling unchanged.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.util.AttributeSet;

@SuppressWarnings("deprecation")
public class Preference extends android.preference.Preference {
  public Preference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  public Preference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public Preference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public Preference(Context context) {
    super(context);
  }

  /**
   * Returns the base result, which is false when this preference does not persist.
   */
  @Override
  public boolean persistLong(long value) {
    return super.persistLong(value);
  }

  @Override
  public boolean persistBoolean(boolean value) {
    return super.persistBoolean(value);
  }

  @Override
  public boolean persistFloat(float value) {
    return super.persistFloat(value);
  }

  @Override
  public boolean persistInt(int value) {
    return super.persistInt(value);
  }

  @Override
  public boolean persistString(String value) {
    return super.persistString(value);
  }

  /**
   * The given default comes back when nothing is stored under this preference's key.
   */
  @Override
  public long getPersistedLong(long defaultReturnValue) {
    return super.getPersistedLong(defaultReturnValue);
  }

  @Override
  public boolean getPersistedBoolean(boolean defaultReturnValue) {
    return super.getPersistedBoolean(defaultReturnValue);
  }

  @Override
  public float getPersistedFloat(float defaultReturnValue) {
    return super.getPersistedFloat(defaultReturnValue);
  }

  @Override
  public int getPersistedInt(int defaultReturnValue) {
    return super.getPersistedInt(defaultReturnValue);
  }

  @Override
  public String getPersistedString(String defaultReturnValue) {
    return super.getPersistedString(defaultReturnValue);
  }

}
