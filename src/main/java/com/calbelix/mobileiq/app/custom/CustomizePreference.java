/*
 * A Preference that attaches click listeners to child views of its row each time the row is bound,
 * and then passes the bound row to an optional callback. Listeners added with addClickListener are
 * stored by view id and applied again in onBindView, so a listener added at any time takes effect
 * on the next bind.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Contain customized settings.
 *
 */
public class CustomizePreference extends android.preference.Preference {

  @SuppressWarnings("deprecation")
  public CustomizePreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  public CustomizePreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CustomizePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomizePreference(Context context) {
    super(context);
  }

  /**
   * Keyed by view id; adding the same id again replaces the earlier listener.
   */
  private Map<Integer, OnClickListener> clickListeners = new HashMap<Integer, OnClickListener>();

  public void addClickListener(int resId, OnClickListener clickListener) {
    clickListeners.put(resId, clickListener);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    // Expects the bound row view to be a ViewGroup. Ids that are not found inside it are skipped.
    ViewGroup vg = (ViewGroup) view;
    Iterator<Entry<Integer, OnClickListener>> iterator = clickListeners.entrySet().iterator();
    while (iterator.hasNext()) {
      Entry<Integer, OnClickListener> listenerEntry = iterator.next();
      View v = vg.findViewById(listenerEntry.getKey());
      if (v != null) {
        v.setOnClickListener(listenerEntry.getValue());
      }
    }

    // Runs after the click listeners are attached, so the callback receives a row that is already
    // wired.
    if (bindListener != null) {
      bindListener.onViewBound(this, vg);
    }
  }

  public interface OnBindViewListener {
    public void onViewBound(CustomizePreference p, ViewGroup vg);
  }

  private OnBindViewListener bindListener;

  public void setOnBindViewListener(OnBindViewListener l) {
    bindListener = l;
  }

}
