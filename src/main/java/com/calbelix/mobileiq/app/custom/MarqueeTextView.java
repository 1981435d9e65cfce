/*
 * A TextView that always reports itself as focused. Behaviour that TextView ties to focus, such as
 * marquee scrolling, therefore acts as if the view had focus.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

  public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public MarqueeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MarqueeTextView(Context context) {
    super(context);
  }

  @Override
  public boolean isFocused() {
    return true;
  }
}
