/*
 * Contract for one row of CustomerListAdapter: its layout, a view-building method and whether it
 * can be clicked.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface ListItem {
    public int getLayoutId();
    public View createView(LayoutInflater inflater, Context context, View view);
    public boolean isSelectable();

}
