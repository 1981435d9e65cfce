/*
 * Builds a header row that cannot be clicked and shows a title. The view is inflated once and
 * kept, so later createView calls ignore the view argument and only refresh the title text on that
 * same view.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

public class SectionItem implements ListItem {
    private String title = "";
    private LinearLayout rootView = null;
    private TextView titleView = null;

    public void setTitle(String ntitle) {
        this.title = ntitle;
    }

    public int getLayoutId() {
        return R.layout.iterator_list_section;
    }

    /**
     * CustomerListAdapter.isEnabled reads this, so header rows cannot be clicked.
     */
    public boolean isSelectable() {
        return false;
    }

    public View createView(LayoutInflater inflater, Context context, View view) {
        if (this.rootView == null) {
            this.rootView = (LinearLayout)inflater.inflate(this.getLayoutId(), null);

            this.titleView = (TextView)this.rootView.findViewById(R.id.section_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(this.title);
        }
        return this.rootView;
    }
}
