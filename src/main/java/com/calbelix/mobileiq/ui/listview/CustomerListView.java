/*
 * Shows a sample list from one adapter holding a section header, five text rows, a second header
 * and three text rows: ten rows in all, with the headers at positions 0 and 6.
 */
package com.calbelix.mobileiq.ui.listview;

import android.app.ListActivity;
import android.os.Bundle;

import com.calbelix.mobileiq.R;

import java.util.ArrayList;

public class CustomerListView extends ListActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		CustomerListAdapter adapter = new CustomerListAdapter(this);
		adapter.addSection("2002-3-1");

		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < 5; i++) {
			TextItem title0 = new TextItem();
			title0.setTitle("123");
			items.add(title0);
		}
		adapter.addItems(items);

		adapter.addSection("2002-2-2");

		ArrayList<ListItem> items1 = new ArrayList<ListItem>();
		for (int j = 0; j < 3; j++) {
			TextItem title = new TextItem();
			title.setTitle("123");
			items1.add(title);
		}

		adapter.addItems(items1);

		// The adapter is attached only after both batches are added, so no change notification is
		// needed.
		setListAdapter(adapter);
	}
}
