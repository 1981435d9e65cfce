/*
 * Builds a clickable settings row with a title, a value and an icon. The view is inflated once and
 * reused, while every createView call reapplies the stored title, value, colours and icon
 * background to it, so setters take effect on the next bind. Highlighting turns the title black
 * and gives the icon its background; the value colour is the same either way.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

public class SettingItem implements ListItem {
    private String title = null;
    private String value = null;
    private TextView titleView = null;
    private TextView valueView = null;
    private ImageView icon = null;
    private boolean highlighted = false;
    private int depth = 0;
    private int padding = 0;
    /**
     * Colour ints passed unchanged to setTextColor; setValueColor and setTitleColor replace them.
     */
    private int valueColor = -8409392;
    private int titleColor = -4273964;
    private RelativeLayout rootView = null;

    public void setTitle(String settingTitle) {
        this.title = settingTitle;
    }

    public boolean isSelectable() {
        return true;
    }

    public int getLayoutId() {
        return R.layout.setting_list_item;
    }

    public View createView(LayoutInflater inflater, Context context, View view) {
        // Child views are looked up only at the first inflation; each may be null if the layout
        // lacks its id, which the checks below allow for.
        if (this.rootView == null) {
            this.rootView = (RelativeLayout)inflater.inflate(this.getLayoutId(), null);
            this.titleView = (TextView)this.rootView.findViewById(R.id.setting_item_name);
            this.valueView = (TextView)this.rootView.findViewById(R.id.setting_item_name_value);
            this.icon = (ImageView)this.rootView.findViewById(R.id.show_icon);
        }
        if (this.titleView != null) {
            this.titleView.setText(this.title);
        }
        if (this.valueView != null) {
            this.valueView.setText(this.value);
        }
        if (this.highlighted == false) {
            if (this.valueView != null) {
                this.valueView.setTextColor(this.valueColor);
            }
            if (this.titleView != null) {
                this.titleView.setTextColor(this.titleColor);
            }
        } else {
            if (this.valueView != null) {
                this.valueView.setTextColor(this.valueColor);
            }
            if (this.titleView != null) {
                this.titleView.setTextColor(Color.BLACK);
            }
        }
        // The icon background is set only while highlighted. Because the view is cached, it is
        // cleared again when highlighting is turned off.
        if (this.icon != null) {
            this.icon.setBackgroundResource(this.highlighted ? R.drawable.logout_bg : 0);
        }
        return this.rootView;
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    /**
     * Returns 0 before createView has run, and 0 until the title view has been measured.
     */
    public int getTitleWidth() {
        return this.titleView != null ? this.titleView.getMeasuredWidth():0;
    }

    public int getDepth() {
        return this.depth;
    }

    public TextView getValueView() {
        return this.valueView;
    }

    public ImageView getIcon() {
        return this.icon;
    }

    public void setValue(String stringValue) {
        this.value = stringValue;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    /**
     * Has no visible effect until createView runs again for this row.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setValueColor(int valueColor) {
        this.valueColor = valueColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }
}
