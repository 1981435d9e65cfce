package com.calbelix.mobileiq.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbelix.common.AppInfo;
import com.calbelix.common.ProcessInfo;
import com.calbelix.common.ProcessMonitor;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.adapter.AppTrafficMonitorAdapter;
import com.calbelix.mobileiq.app.contract2.ViewWithHost;
import com.calbelix.mobileiq.app.presenter.RegisterPresenter;
import com.calbelix.mobileiq.app.view.AppTrafficView;
import com.calbelix.mobileiq.constants.TrafficKeys;

import java.util.List;

public class AppTrafficMonitorFragmentBackup extends BasicFragmentView implements View.OnClickListener,
		AppTrafficView, TrafficKeys {
	private View rootView;
	private Button backButton;
	private Button sortButton;
	private ViewWithHost presenter;
	private ListView appListView;
	private AppTrafficMonitorAdapter appAdapter;
	private TextView receiveSpeedTotalText;
	private TextView throughSpeedTotalText;
	private TextView wifiTrafficText;
	private TextView mobileTrafficText;
	private TextView totalTrafficText;
	private AlertDialog sortDialog;
	private RelativeLayout waitLayout = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.app_traffic, container, false);
		// The adapter must exist before initViews attaches it to the list view.
		initAdapter();
		initViews();
		presenter = new RegisterPresenter(this);
		return rootView;
	}

	private void initAdapter() {
		appAdapter = new AppTrafficMonitorAdapter(getActivity());
	}

	private void initViews() {
		waitLayout = (RelativeLayout) rootView.findViewById(R.id.trafficwaitRelLay);
		appListView = (ListView) rootView.findViewById(R.id.app_list);
		receiveSpeedTotalText = (TextView) rootView.findViewById(R.id.recieve_speed_total);
		throughSpeedTotalText = (TextView) rootView.findViewById(R.id.through_speed_total);
		totalTrafficText = (TextView) rootView.findViewById(R.id.total_traffic);
		wifiTrafficText = (TextView) rootView.findViewById(R.id.wifitraffic);
		mobileTrafficText = (TextView) rootView.findViewById(R.id.mobiletraffic);
		sortButton = (Button) rootView.findViewById(R.id.traffic_sort);
		backButton = (Button) rootView.findViewById(R.id.calbelix_btn_back);

		appListView.setAdapter(appAdapter);
		backButton.setOnClickListener(this);
		sortButton.setOnClickListener(this);
	}

	@Override
	public void onEvent(Bundle data) {
		// The flags are independent, so one bundle can run any of the three updates, in this
		// order.
		if (data.getBoolean("key_update_traffic_info", false)) {
			updateTrafficInfo(data);
		}
		if (data.getBoolean("key_update_app_list_info", false)) {
			updateAppList();
		}
		if (data.getBoolean("key_update_process_list_info", false)) {
			updateProcessList();
		}
	}

	private void updateProcessList() {
		List<ProcessInfo> processInfos = ProcessMonitor.getInstance().processInfos;
		// A null list skips the update, but an empty list is still passed to the adapter and hides
		// the waiting overlay.
		if (null != processInfos) {
			appAdapter.updateProcessStats(processInfos);
			refreshList();
		}
	}

	private void updateAppList() {
		List<AppInfo> appInfos = ProcessMonitor.getInstance().apps;
		// As with processes, null skips the update, while an empty list still reaches the adapter
		// and hides the overlay.
		if (null != appInfos) {
			appAdapter.updateItems(appInfos);
			refreshList();
		}
	}

	private void refreshList() {
		// The first data to arrive hides the waiting overlay; later calls leave it hidden.
		waitLayout.setVisibility(View.GONE);
		appAdapter.notifyDataSetChanged();
		// Reapplies the current selection after the data change so the list keeps its place.
		appListView.setSelection(appListView.getSelectedItemPosition());
	}

	private void updateTrafficInfo(Bundle data) {
		// Each label shows "-" when its key is absent from the bundle.
		receiveSpeedTotalText.setText(data.getString("key_on_update_rx", "-"));
		throughSpeedTotalText.setText(data.getString("key_on_update_tx", "-"));
		mobileTrafficText.setText(data.getString("key_on_update_mobile_traffic", "-"));
		wifiTrafficText.setText(data.getString("key_on_update_wifi_traffic", "-"));
		totalTrafficText.setText(data.getString("key_on_update_total_traffic", "-"));
	}

	private void createSortDialog() {

		// The label at index i is paired with the which value i passed to setSortMode.
		String[] sortName = new String[] { getString(R.string.sort_name),
				getString(R.string.sort_recieve), getString(R.string.sort_through),
				getString(R.string.sort_recieve_total), getString(R.string.sort_through_total),
				getString(R.string.sort_cpu), getString(R.string.sort_ram),
				getString(R.string.sort_remote_server) };

		DialogInterface.OnClickListener sortListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The selected row is saved before re-sorting and restored afterwards.
				int pos = appListView.getSelectedItemPosition();
				appAdapter.setSortMode(which);
				appAdapter.sortItems();
				appAdapter.notifyDataSetChanged();
				appListView.setSelection(pos);
				dialog.dismiss();
			}
		};

		sortDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.sort)
				.setSingleChoiceItems(sortName, appAdapter.getSortMode(), sortListener)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						;
					}
				}).create();
	}

	@Override
	public void onStatus(int status, String message) {
		// The dialog is built on the first status call and reused after that.
		if (sortDialog == null) {
			createSortDialog();
		}
		// Only status 0 shows the dialog; other values only create it.
		switch (status) {
		case 0:
			sortDialog.show();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calbelix_btn_back:
			getActivity().finish();
			break;
		case R.id.traffic_sort:
			onStatus(0, null);
			break;
		}
	}
}
