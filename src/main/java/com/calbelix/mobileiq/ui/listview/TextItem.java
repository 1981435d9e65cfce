/*
 * Builds a row that cannot be clicked, showing a title and a value in one of two layouts chosen by
 * layoutType. The view is inflated once and kept, so later createView calls only refresh the two
 * texts.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

public class TextItem implements ListItem {
    private String title = null;
    private String value = null;
    private TextView titleView = null;
    private TextView valueView = null;
    private LinearLayout root = null;
    public final static int LAYOUT_STANDARD = 0;
    public final static int LAYOUT_VERTICAL = 1;
    private int layoutType = LAYOUT_STANDARD;

    public TextItem() {
        super();
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getTitle() {
        return this.title;
    }

    /**
     * Takes effect only before the first createView, since the layout is chosen when the root view
     * is inflated and is not rebuilt later.
     */
    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public boolean isSelectable() {
        return false;
    }

    /**
     * Any value other than LAYOUT_VERTICAL, not just LAYOUT_STANDARD, selects the standard layout.
     */
    public int getLayoutId() {
        if (LAYOUT_VERTICAL == this.layoutType)
            return R.layout.iterator_vertical_list_item;
        else
            return R.layout.iterator_list_item;
    }
    public View createView(LayoutInflater inflater, Context context, View view) {
        if (root == null) {
            root = (LinearLayout)inflater.inflate(this.getLayoutId(), null);

            this.titleView = (TextView)root.findViewById(R.id.list_item_title);
            this.valueView = (TextView)root.findViewById(R.id.list_item_value);
        }
        if (this.titleView != null)
            this.titleView.setText(this.title);
        if (this.valueView != null)
            this.valueView.setText(this.value);
        return root;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public String getValue() {
        return this.value;
    }
}
