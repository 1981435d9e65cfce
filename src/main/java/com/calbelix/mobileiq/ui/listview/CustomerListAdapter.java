/*
 * Backs a ListView with a list of ListItem rows, each of which builds and keeps its own view, so
 * getView hands the row to its item's createView rather than recycling convertView. Callers fill
 * the list with addSection and addItems, and isEnabled asks each item whether its row can be
 * clicked.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CustomerListAdapter extends BaseAdapter {
    private Context context = null;
    private final String TAG = CustomerListAdapter.class.getSimpleName();
    /**
     * Row order here is the display order; getItems returns this same list, not a copy, and none
     * of the mutators call notifyDataSetChanged.
     */
    protected ArrayList<ListItem> items = new ArrayList<ListItem>();
    private LayoutInflater inflater = null;
    public CustomerListAdapter(Context context) {
        super();
        this.inflater = null;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return this.items.size();
    }
    public long getItemId(int arg0) {
        return arg0;
    }
    /**
     * Returning false makes ListView ask isEnabled for each row, so section and text rows can be
     * made unclickable.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }
    public Object getItem(int position) {
        return this.items.get(position);
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = this.items.get(position);
        if (item == null) {
            return convertView;
        } else {
            return item.createView(this.inflater, context, convertView);
        }
    }

    public void addItems(List<ListItem> listItems) {
        this.items.addAll(listItems);
    }

    public void clearItems() {
        this.items.clear();
    }

    /**
     * Indexes at or past the end return false instead of throwing.
     */
    public boolean isEnabled(int index) {
        boolean isEnabled = false;
        if (index < this.items.size()) {
            isEnabled = this.items.get(index).isSelectable();
        }
        return isEnabled;
    }

    public void addSection(String section_title) {
        SectionItem item = new SectionItem();
        item.setTitle(section_title);
        this.items.add(item);
    }

    public int size() {
        return this.items.size();
    }
    public void removeItem(int index) {
        this.items.remove(index);
    }

    public ArrayList<ListItem> getItems() {
        return items;
    }
}
