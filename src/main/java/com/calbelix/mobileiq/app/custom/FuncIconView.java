/*
 * A clickable home-page tile made of an icon, a summary line and a detail line, each filled from a
 * resource id. Only the AttributeSet constructor inflates the layout and finds the three views.
 * The setters use those views directly, so they need an instance built that way.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

/**
 * Icon view in Home page, show functional link.
 * 
 */
public class FuncIconView extends LinearLayout {
  private LinearLayout root = null;
  private ImageView icon = null;
  private TextView summaryText = null;
  private TextView detailText = null;

  public FuncIconView(Context context, int style, int defStyle, int defStyleRes) {
    super(context);
  }

  public FuncIconView(Context context, AttributeSet attrs) {
    super(context, attrs);
    root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.main_page_func_icon_item, this);
    icon = (ImageView) root.findViewById(R.id.func_icon_view);
    summaryText = (TextView) root.findViewById(R.id.func_icon_summy_text);
    detailText = (TextView) root.findViewById(R.id.func_icon_detail_text);
    // root is this view, so the whole tile becomes clickable and focusable.
    root.setClickable(true);
    root.setFocusable(true);
  }

  public void setImageResource(int id) {
    icon.setImageResource(id);
  }

  /**
   * Takes a string resource id, not text.
   */
  public void setSummayText(int text) {
    summaryText.setText(text);
  }

  public void setDetailText(int text) {
    detailText.setText(text);
  }
}
