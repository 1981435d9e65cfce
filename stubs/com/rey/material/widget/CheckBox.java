/*
 * Stand-in for rey5137's material CheckBox (the library is not served): a plain platform check
 * box, inflatable from XML, with the members the feedback history list calls.
 */
package com.rey.material.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
