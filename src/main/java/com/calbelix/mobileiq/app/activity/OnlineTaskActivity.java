/*
 * Shows details of one test as a read-only list. Every value comes from the launching intent:
 * testName becomes the section header, and five rows pair string resources with the test type, id,
 * link count, report count and execution count. A back button finishes the activity, which is
 * added to the application's activities collection on creation.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.ui.listview.CustomerListAdapter;
import com.calbelix.mobileiq.ui.listview.ListItem;
import com.calbelix.mobileiq.ui.listview.TextItem;

import java.util.ArrayList;

/**
 * task information
 */
public class OnlineTaskActivity extends ListActivity {
	private Button backButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_task);
		Intent intent = getIntent();
		backButton = (Button) findViewById(R.id.calbelix_online_task_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		showTestInfo(intent);
		MobileIQApplication.getInstance().activities.add(this);
	}

	/**
	 * show testInfo
	 */
	private void showTestInfo(Intent intent) {
		// 获得列表控件
		CustomerListAdapter list = new CustomerListAdapter(this);
		// The section header takes testName exactly as passed; if the extra is missing, the
		// adapter receives null.
		list.addSection(intent.getStringExtra("testName"));
		ArrayList<ListItem> testTitle = new ArrayList<ListItem>();
		TextItem textItem1 = new TextItem();
		textItem1.setTitle(getString(R.string.test_type));
		textItem1.setValue(intent.getStringExtra("testType"));
		testTitle.add(textItem1);
		TextItem textItem2 = new TextItem();
		textItem2.setTitle(getString(R.string.test_id));
		// Integer extras default to 0 when absent and become text by appending an empty string, so
		// a missing testId shows as "0".
		textItem2.setValue(intent.getIntExtra("testId", 0) + "");
		testTitle.add(textItem2);
		TextItem textItem3 = new TextItem();
		textItem3.setTitle(getString(R.string.number_of_links));
		textItem3.setValue(intent.getIntExtra("resourceCount",0)+"");
		testTitle.add(textItem3);
		TextItem textItem4 = new TextItem();
		textItem4.setTitle(getString(R.string.report_Count));
		textItem4.setValue(intent.getIntExtra("reportCount",0)+"");
		testTitle.add(textItem4);
		TextItem textItem5 = new TextItem();
		textItem5.setTitle(getString(R.string.execute_Count));
		textItem5.setValue(intent.getIntExtra("taskExecuteCount",0)+"");
		testTitle.add(textItem5);
		// All five rows are added in one call after being built, and they keep the order they were
		// created in: type, id, links, reports, executions.
		list.addItems(testTitle);
		setListAdapter(list);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
