/*
 * Shows nearby Wi-Fi access points alongside cell and location readings. onCreateView gets the
 * WifiManager and list adapter, binds the views, then builds a WifiScanPresenter with this
 * fragment as its view and starts it. Between onStart and onStop a receiver restarts the presenter
 * on connectivity changes and, on scan-results broadcasts, copies WifiManager.getScanResults()
 * into the adapter. Cell and location text arrives separately as Bundles through onEvent, and
 * onRefresh returns the screen to its Wi-Fi-off state.
 */
package com.calbelix.mobileiq.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.adapter.WirelessSignalAdapter;
import com.calbelix.mobileiq.app.contract2.ViewWifi;
import com.calbelix.mobileiq.app.presenter.WifiScanPresenter;
import com.calbelix.mobileiq.app.view.RefreshView;
import com.calbelix.mobileiq.constants.BasicInfoKeys;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;

import java.util.List;

/**
 * Implements BasicInfoKeys so the Bundle keys, placeholder and level constants can be used
 * unqualified; onRefresh comes from RefreshView.
 */
public class WirelessInfoFragment extends BasicFragmentView implements View.OnClickListener, RefreshView, BasicInfoKeys{
	private View rootView = null;
	private ListView apListView = null;
	private TextView telephonyText = null;
	private TextView stationSignalText = null;
	private TextView latitudeText = null;
	private TextView longitudeText = null;
	private ImageView signalImage = null;
	private TextView scanningText = null;
	private LinearLayout apListContainer = null;

	private WifiManager wifiManager = null;
	private WirelessSignalAdapter signalAdapter = null;
	/**
	 * Last list read in showScanResults; the adapter is handed this same list.
	 */
	private List<ScanResult> scanResults = null;
	/**
	 * Set in onCreateView, which runs before onStart registers the receiver that calls start on it
	 * again.
	 */
	private ViewWifi scanController = null;

	/**
	 * Filter and receiver are built on the first onStart and reused afterwards, so onStop
	 * unregisters the very instance that was registered.
	 */
	private IntentFilter scanIntentFilter = null;
	private BroadcastReceiver scanReceiver = null;

	private Button backButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.wireless_signal, container, false);
		// initServices must run first: initViews hands signalAdapter to the ListView and would
		// pass null otherwise.
		initServices();
		initViews();
		scanController = new WifiScanPresenter(this);
		scanController.start(wifiManager);
		return rootView;
	}

	private void initServices() {
		wifiManager = SystemManager.getInstance().ensureWifiManager();
		signalAdapter = new WirelessSignalAdapter(getActivity());
		// Runs every time the view is created, since onCreateView calls initServices each time.
		ManagerHolder.requireInstance().sendReport(15);
	}

	private void initViews() {
		apListView = (ListView) rootView.findViewById(R.id.ap_list);
		telephonyText = (TextView) rootView.findViewById(R.id.currentTeleohony);
		stationSignalText = (TextView) rootView.findViewById(R.id.station_singal_id);
		latitudeText = (TextView) rootView.findViewById(R.id.latitude);
		longitudeText = (TextView) rootView.findViewById(R.id.longitude);
		signalImage = (ImageView) rootView.findViewById(R.id.StationSingalImage);
		scanningText = (TextView) rootView.findViewById(R.id.wlan_scanning_view);
		apListContainer = (LinearLayout) rootView.findViewById(R.id.task_list_layout);
		backButton = (Button) rootView.findViewById(R.id.calbelix_btn_back);
		backButton.setOnClickListener(this);

		apListView.setAdapter(signalAdapter);
		signalImage.setImageResource(R.drawable.signal_icon);
		// Level stays at BASIC_STATE_ZERO (0) until a basic-info event supplies one.
		signalImage.setImageLevel(BASIC_STATE_ZERO);
	}

	@Override
	public void onStart() {
		// Registered on every start because onStop unregisters it on every stop.
		registerScanReceiver();
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterScanReceiver();
	}

	@Override
	public void onEvent(Bundle msg) {
		// A missing flag reads as false, so Bundles for other updates are ignored.
		if(msg.getBoolean(KEY_ON_UPDATE_BASIC_INFO,false)){
			showBasicInfo(msg);
		}
	}

	@Override
	public void onRefresh() {
		// Resets to level 0, shows the wlan_close text and hides the list; only a later non-null
		// scan result shows the list again.
		signalImage.setImageLevel(BASIC_STATE_ZERO);
		scanningText.setVisibility(View.VISIBLE);
		scanningText.setText(getString(R.string.wlan_close));
		apListContainer.setVisibility(View.GONE);
	}

	private void showBasicInfo(Bundle msg) {
		// Absent keys fall back to PLACEHOLDER_TEXT_D and an absent level to 0; a Bundle holding
		// only a latitude shows it with dashes in the other three fields.
		telephonyText.setText(msg.getString(KEY_ON_UPDATE_CURRENT_TELEPHONY, PLACEHOLDER_TEXT_D));
		stationSignalText.setText(msg.getString(KEY_ON_UPDATE_STATION_SINGAL, PLACEHOLDER_TEXT_D));
		latitudeText.setText(msg.getString(KEY_ON_UPDATE_LATITUDE, PLACEHOLDER_TEXT_D));
		longitudeText.setText(msg.getString(KEY_ON_UPDATE_LONGITUDE, PLACEHOLDER_TEXT_D));
		signalImage.setImageLevel(msg.getInt(KEY_ON_UPDATE_SIGNAL_LEVEL, BASIC_STATE_ZERO));
	}

	private void showScanResults() {
		scanningText.setText(getString(R.string.wlan_scanning));
		scanResults = wifiManager.getScanResults();

		// Only null takes the else branch; an empty list still shows the list container, just with
		// no rows.
		if(scanResults != null){
			scanningText.setVisibility(View.GONE);
			apListContainer.setVisibility(View.VISIBLE);
			signalAdapter.setScanResults(scanResults);
			signalAdapter.notifyDataSetChanged();
		}else{
			apListContainer.setVisibility(View.GONE);
			scanningText.setVisibility(View.VISIBLE);
			scanningText.setText(getString(R.string.wlan_ap_null));
		}
	}

	private void registerScanReceiver() {
		if(scanIntentFilter == null){
			scanIntentFilter = new IntentFilter();
			scanIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			scanIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		}

		if(scanReceiver == null){
			scanReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
						// Scan results are shown only when isWifiEnabled() returns
						// true. Otherwise the broadcast is dropped.
						if(ManagerHolder.requireInstance().getSystemManager().isWifiEnabled()){
							showScanResults();
						}
					} else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
						// Every connectivity broadcast restarts the presenter with the same
						// WifiManager.
						scanController.start(wifiManager);
					}
				}
			};
		}
		// Registered on the hosting activity without a Handler, so onReceive runs on the main
		// thread and may touch the views directly.
		getActivity().registerReceiver(scanReceiver, scanIntentFilter);
	}

	private void unregisterScanReceiver() {
		// Uses the same activity and receiver instance as registerScanReceiver so the pair
		// matches.
		getActivity().unregisterReceiver(scanReceiver);
	}

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.calbelix_btn_back){
            // Finishes the whole hosting activity, not only this fragment.
            getActivity().finish();
        }
    }
}
