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
import com.calbelix.util.CommonUtils2;

import java.util.List;

public class AppTrafficMonitorFragment extends BasicFragmentView implements View.OnClickListener,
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
	private TextView allTrafficText;
	private TextView allUploadText;
	private TextView allDownloadText;
	private TextView phoneCpuText;
	private TextView throughText;
	private TextView receiveText;
	private TextView throughTrafficText;
	private TextView receiveTrafficText;
	private TextView phoneMemoryText;
	/**
	 * Previous sample of getDataSize() and getCodeSize() for this app. 0 means no sample has been
	 * taken yet.
	 */
	private long lastTxBytes = 0;
	private long lastRxBytes = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.app_traffic1, container, false);
		initAdapter();
		initViews();
		// The presenter is created after the views are bound, so the events it delivers find the
		// text views in place.
		presenter = new RegisterPresenter(this);
		return rootView;
	}

	private void initAdapter() {
		appAdapter = new AppTrafficMonitorAdapter(getActivity());
	}

	private void initViews() {
		waitLayout = (RelativeLayout) rootView.findViewById(R.id.trafficwaitRelLay);
		appListView = (ListView) rootView.findViewById(R.id.app_list);
		appListView.setAdapter(appAdapter);
		receiveSpeedTotalText = (TextView) rootView.findViewById(R.id.recieve_speed_total);
		throughSpeedTotalText = (TextView) rootView.findViewById(R.id.through_speed_total);
		totalTrafficText = (TextView) rootView.findViewById(R.id.total_traffic);
		wifiTrafficText = (TextView) rootView.findViewById(R.id.wifitraffic);
		mobileTrafficText = (TextView) rootView.findViewById(R.id.mobiletraffic);
		sortButton = (Button) rootView.findViewById(R.id.traffic_sort);
		backButton = (Button) rootView.findViewById(R.id.calbelix_btn_back);
		allTrafficText = (TextView) rootView.findViewById(R.id.tv_all);
		allUploadText = (TextView) rootView.findViewById(R.id.tv_all_upload);
		allDownloadText = (TextView) rootView.findViewById(R.id.tv_all_download);
		phoneCpuText = (TextView) rootView.findViewById(R.id.tv_phone_cpu);
		throughText = (TextView) rootView.findViewById(R.id.through);
		receiveText = (TextView) rootView.findViewById(R.id.recieve);
		throughTrafficText = (TextView) rootView.findViewById(R.id.through_traffic);
		receiveTrafficText = (TextView) rootView.findViewById(R.id.recieve_traffic);
		phoneMemoryText = (TextView) rootView.findViewById(R.id.tv_phone_memory);
		backButton.setOnClickListener(this);
		sortButton.setOnClickListener(this);
	}

	@Override
	public void onEvent(Bundle data) {
		// The flags are independent, so one bundle can trigger any combination of the three
		// updates, run in this order.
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
		// A null or empty list leaves the CPU and memory labels unchanged.
		if (null != processInfos && processInfos.size() > 0) {
			for (ProcessInfo processInfo : processInfos) {
				// Every matching entry is applied, so if several processes share the package name,
				// the last one in the list wins.
				if (processInfo.getProcessName().equals(getActivity().getPackageName())) {
					// For example, a CPU value of 12 prints as "CPU:12%".
					phoneCpuText.setText(String.format("CPU:%d%%", processInfo.getCpu()));
					phoneMemoryText.setText(processInfo.getMemoryText());
				}
			}

		}
	}

	private void updateAppList() {
		List<AppInfo> appInfos = ProcessMonitor.getInstance().apps;
		if (null != appInfos && appInfos.size() > 0) {
			// Starts empty. If no package matches, the labels keep their previous text.
			AppInfo appiq = null;
			for (AppInfo appInfo : appInfos) {
				if (appInfo.getApplicationInfo().packageName.equals(getActivity().getPackageName())) {
					appiq = appInfo;
					break;
				}
			}
			if (appiq == null) {
				return;
			}
			// Zero doubles as "no sample yet": the first call only stores the totals and shows no
			// rate. If getDataSize() itself returns 0, later calls keep taking this seeding branch
			// instead of showing a rate.
			if (lastTxBytes == 0) {
				lastTxBytes = appiq.getDataSize();
				lastRxBytes = appiq.getCodeSize();
			} else {
				// traffic difference over the two-second update interval
				throughText.setText(CommonUtils2.formatRate((appiq.getDataSize() - lastTxBytes) / 2, false, false));
				// Same calculation for getCodeSize(). For example, a previous total of 1000 and a
				// current one of 5000 give (5000 - 1000) / 2 = 2000. Integer division drops an odd
				// remainder.
				receiveText.setText(CommonUtils2.formatRate((appiq.getCodeSize() - lastRxBytes) / 2, false, false));
				// The new totals are stored only after the rates are shown, so the next call
				// measures from this sample.
				lastTxBytes = appiq.getDataSize();
				lastRxBytes = appiq.getCodeSize();
			}
			// Cumulative totals are shown on every call, including the first seeding call, with
			// both formatRate flags set to true.
			throughTrafficText.setText(CommonUtils2.formatRate(appiq.getDataSize(), true, true));
			receiveTrafficText.setText(CommonUtils2.formatRate(appiq.getCodeSize(), true, true));

		}
	}

	private void refreshList() {
		// Hides the waiting overlay, redraws the rows and reapplies the current selection so it
		// survives the data change.
		waitLayout.setVisibility(View.GONE);
		appAdapter.notifyDataSetChanged();
		appListView.setSelection(appListView.getSelectedItemPosition());
	}

	private void updateTrafficInfo(Bundle data) {
		// Each label shows "-" when its key is absent from the bundle.
		allTrafficText.setText(data.getString("key_on_update_total_traffic", "-"));
		allDownloadText.setText(data.getString("key_on_update_rx", "-"));
		allUploadText.setText(data.getString("key_on_update_tx", "-"));
	}

	private void createSortDialog() {

		// Order matters: the label at index i is paired with the which value i that the listener
		// passes to setSortMode.
		String[] sortName = new String[] { getString(R.string.sort_name),
				getString(R.string.sort_recieve), getString(R.string.sort_through),
				getString(R.string.sort_recieve_total), getString(R.string.sort_through_total),
				getString(R.string.sort_cpu), getString(R.string.sort_ram),
				getString(R.string.sort_remote_server) };

		DialogInterface.OnClickListener sortListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The selected row is saved before re-sorting and restored afterwards, so the list
				// keeps its position.
				int pos = appListView.getSelectedItemPosition();
				appAdapter.setSortMode(which);
				appAdapter.sortItems();
				appAdapter.notifyDataSetChanged();
				appListView.setSelection(pos);
				dialog.dismiss();
			}
		};

		// Preselects the adapter's current sort mode. Cancel closes the dialog without changing
		// the mode.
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
		// The dialog is created on first use and reused after that.
		if (sortDialog == null) {
			createSortDialog();
		}
		// Only status 0 shows the dialog; any other value only makes sure the dialog exists.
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
