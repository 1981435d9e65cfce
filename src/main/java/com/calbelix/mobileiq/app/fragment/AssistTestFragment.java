package com.calbelix.mobileiq.app.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.common2.NetConstants;
import com.calbelix.lang.LanguagePack;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.activity.OnlineTaskActivity;
import com.calbelix.mobileiq.app.contract2.ViewWithToggle;
import com.calbelix.mobileiq.app.presenter.ResetPresenter;
import com.calbelix.mobileiq.app.view.AssistView;
import com.calbelix.mobileiq.constants.AgentKeys;
import com.calbelix.mobileiq.ui.listview.CustomerListAdapter;
import com.calbelix.mobileiq.ui.listview.ListItem;
import com.calbelix.mobileiq.ui.listview.SectionItem;
import com.calbelix.mobileiq.ui.listview.TaskItem;
import com.calbelix.mobileiq.ui.listview.TextItem;
import com.calbelix.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistTestFragment extends Fragment 
	implements View.OnClickListener, AdapterView.OnItemClickListener, AssistView, AgentKeys{
	
	private final String tag = AssistTestFragment.class.getSimpleName();
	private CustomerListAdapter listAdapter = null;
	/**
	 * The four header rows, kept so that updateTasks can rebuild the list with them first.
	 * updateResults relies on rows 0 to 2 being these TextItems.
	 */
	private ArrayList<ListItem> fixedItems = new ArrayList<ListItem>();
	private View rootView = null;
	private TextView titleText = null;
	private Button backButton = null;
	private TextView userIdText = null;
	private TextView logoutButton = null;
	private TextView connectStateText = null;
	private TextView upThroughputText = null;
	private TextView downThroughputText = null;
	private TextView usedTimeText = null;
	private ListView listView = null;
	private ViewWithToggle presenter = null;
	private ProgressDialog progressDialog = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.assist_test_fragment, container, false);
		// initData must come first because initListItems creates listAdapter, which initViews then
		// attaches to the list.
		initData();
		initViews();
		presenter = new ResetPresenter(this);
		// An absent extra counts as false.
		boolean isNew = getActivity().getIntent().getBooleanExtra("key_new_action", false);
		presenter.reset(isNew);
		return rootView;
	}

	private void initData() {
		initListItems();
		listAdapter.addItems(fixedItems);
		Logger.info(tag, tag + " initializes data finished");
	}

	private void initViews() {
		////////////////////////////////////////////////////////////////////
		//                    TITLE START                                 //
		////////////////////////////////////////////////////////////////////
		titleText = (TextView) rootView.findViewById(R.id.assist_test_title);
		userIdText = (TextView) rootView.findViewById(R.id.user_id);
		logoutButton = (TextView) rootView.findViewById(R.id.btn_logout);    
		connectStateText = (TextView) rootView.findViewById(R.id.connect_state);
		usedTimeText = (TextView) rootView.findViewById(R.id.used_time);
		upThroughputText = (TextView) rootView.findViewById(R.id.up_througput);
		downThroughputText = (TextView) rootView.findViewById(R.id.down_througput);
		backButton = (Button) rootView.findViewById(R.id.calbelix_assist_btn_back);
		////////////////////////////////////////////////////////////////////
		//                    TITLE END                                   //
		////////////////////////////////////////////////////////////////////
		
		////////////////////////////////////////////////////////////////////
		//                    LIST START                                  //
		////////////////////////////////////////////////////////////////////
		listView = (ListView) rootView.findViewById(android.R.id.list);
		backButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(listAdapter);
		////////////////////////////////////////////////////////////////////
		//                    LIST END                                    //
		////////////////////////////////////////////////////////////////////
		String title_assist = String.format("%s", getActivity().getResources().getString(R.string.assist_test));
		titleText.setText(title_assist);
		Logger.info(tag, tag + " initializes views finished");
	}
	
	private void initListItems() {
		LanguagePack lp = LanguagePack.getInstance();
		listAdapter = new CustomerListAdapter(getActivity());
		
		// The order here fixes the adapter positions: remaining time at 0, report count at 1, last
		// report time at 2 and the section at 3. updateResults and onItemClick both depend on
		// these positions.
		TextItem remainTime = new TextItem();
		remainTime.setTitle(lp.getText("Lang.AppModule.ASSIST_TEST.remainTime"));
		remainTime.setValue("-");
		fixedItems.add(remainTime);
		
		TextItem reportCount = new TextItem();
		reportCount.setTitle(lp.getText("Lang.AppModule.ASSIST_TEST.reportCount"));
		reportCount.setValue("-");
		fixedItems.add(reportCount);
		
		TextItem lastReportTime = new TextItem();
		lastReportTime.setTitle(lp.getText("Lang.AppModule.ASSIST_TEST.lastReportTime"));
		lastReportTime.setValue("-");
		fixedItems.add(lastReportTime);
		
		SectionItem onlineTask = new SectionItem();
		onlineTask.setTitle(getString(R.string.onlineTask));
		fixedItems.add(onlineTask);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.btn_logout:
			showLogoutDialog();
			break;
		case R.id.calbelix_assist_btn_back:
			finishPage();
			break;
		default:
			break;
		}
		
	}

	private void showLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.information)
				.setMessage(R.string.logout_tip)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// presenter.start() runs before the page closes. The cancel button
								// only lets the dialog dismiss.
								presenter.start();
								finishPage();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();
	}
	
	@Override
	public Object onAction(int code, Bundle data) {
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// the first four rows are the fixed result and section items
		if (position > 3) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), OnlineTaskActivity.class);
			// The extras are read back through the setters that updateTasks filled. getPassedCount
			// holds the JSON testId, getTotalCount holds step, getFailedCount holds resourceCount
			// and getRetryCount holds reportCount.
			TaskItem taskItem = (TaskItem) listAdapter.getItem(position);
			intent.putExtra("testId", taskItem.getPassedCount());
			intent.putExtra("testName", taskItem.getTestName());
			intent.putExtra("testType", taskItem.getTestType());
			intent.putExtra("taskExecuteCount", taskItem.getTotalCount());
			intent.putExtra("resourceCount", taskItem.getFailedCount());
			intent.putExtra("reportCount", taskItem.getRetryCount());
			startActivity(intent);
		}
	}

	@Override
	public void showProgress(int status, String message) {
		// The dialog is built once and reused. It is cancelable, so the user can dismiss it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
		}
		// Status 5 hides the dialog if it is showing, and status 6 sets the message and shows the
		// dialog. Any other value is ignored.
		switch (status) {
		case 5:
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			break;
		case 6:
			progressDialog.setMessage(message);
			progressDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Dismisses any progress dialog before the fragment is destroyed.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onResult(ModelListener.ResultCallback callback, int code, Bundle data) {
	}

	@Override
	public void onEvent(Bundle data) {
		// The flags are independent and are applied in this order: title, results, tasks.
		if (data.getBoolean("key_update_title_status", false)) {
			updateTitle(data);
		}
		if (data.getBoolean("key_update_result_status", false)) {
			updateResults(data);
		}
		if (data.getBoolean("key_update_task_status", false)) {
			updateTasks(data);
		}
	}
	
	private void updateTitle(Bundle data) {
		// Each header field shows "-" when its key is absent.
		userIdText.setText(data.getString("key_agent_user_id", "-"));
		connectStateText.setText(data.getString("key_agent_connect_status", "-"));
		usedTimeText.setText(data.getString("key_agent_connected_total_time", "-"));
		upThroughputText.setText(data.getString("key_agent_connected_upload_traffic", "-"));
		downThroughputText.setText(data.getString("key_agent_connected_download_traffic", "-"));
	}
	
	private void updateResults(Bundle data) {
		// The casts assume the first three adapter rows are the fixed TextItems. updateTasks
		// preserves this by re-adding fixedItems first. The report count defaults to "0" rather
		// than "-".
		TextItem remainTime = (TextItem)listAdapter.getItem(0);
		remainTime.setValue(data.getString("key_agent_connected_time_left", "-"));
		TextItem reportCount = (TextItem)listAdapter.getItem(1);
		reportCount.setValue(data.getString("key_agent_report_count", "0"));
		TextItem lastReportTime = (TextItem)listAdapter.getItem(2);
		lastReportTime.setValue(data.getString("key_agent_last_report_time", "-"));
	}
	
	private void updateTasks(Bundle data) {
		ArrayList<ListItem> taskItems = new ArrayList<ListItem>();
		try {
			// Tasks are read from the first element of the outer array. The default "[[]]" yields
			// an empty inner array, so no task rows are added.
			JSONArray localArray = new JSONArray(data.getString("key_agent_tasks", "[[]]")).getJSONArray(0);
			// For example,
			// [[{"testType":1,"name":"a","testId":7,"step":3,"resourceCount":2,"reportCount":5}]]
			// yields one TaskItem with passed count 7, total 3, failed 2 and retry 5. The test
			// type goes through NetConstants.getTypeName.
			for (int i = 0; i < localArray.length(); i++) {
				JSONObject localObject = localArray.getJSONObject(i);
				TaskItem taskItem = new TaskItem();
				taskItem.setTestType(NetConstants.getTypeName(localObject.getInt("testType")));
				taskItem.setTestName(localObject.getString("name"));
				taskItem.setPassedCount(localObject.getInt("testId"));
				taskItem.setTotalCount(localObject.getInt("step"));
				taskItem.setFailedCount(localObject.getInt("resourceCount"));
				taskItem.setRetryCount(localObject.getInt("reportCount"));
				taskItems.add(taskItem);
			}
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
		// The list is cleared and the fixed rows are re-added first, so positions 0 to 3 stay the
		// same and task rows start at 4, matching the check in onItemClick.
		listAdapter.clearItems();
		listAdapter.addItems(fixedItems);
		listAdapter.addItems(taskItems);
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void finishPage() {
		getActivity().finish();
	}
	
}
