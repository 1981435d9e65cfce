/*
 * Shows the APN screen. onCreateView builds a presenter and two list adapters, then binds the
 * inflated views to them. The fix button calls presenter.start(), and results return through
 * onEvent, which fills the default-info and APN-info lists from the bundle, and through
 * showFixDialog and showToast. The presenter receives this fragment as its view, so it must exist
 * before any click. onResume calls presenter.stop() each time the page comes back to the
 * foreground.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.adapter.ApnSettingListAdapter;
import com.calbelix.mobileiq.app.contract2.ViewSimple;
import com.calbelix.mobileiq.app.presenter.ApnFixPresenter;
import com.calbelix.mobileiq.app.view.ApnFixView;
import com.calbelix.mobileiq.constants.ApnKeys;

import java.util.ArrayList;
import java.util.List;

public class ApnFixFragment extends BasicFragmentView implements View.OnClickListener, ApnFixView,
		ApnKeys {
	private final String tag = ApnFixFragment.class.getSimpleName();
	private View rootView;
	private Button fixButton = null;
	private Button backButton = null;
	private TextView defaultInfoStateText = null;
	private ListView defaultInfoListView = null;
	private ListView apnInfoListView = null;
	private ApnSettingListAdapter defaultInfoAdapter = null;
	private ApnSettingListAdapter apnInfoAdapter = null;
	private ViewSimple presenter;
	private TextView titleText;
	private AlertDialog fixDialog;
	/**
	 * Holds the intent extra "type" read in initData. Only the exact value "diagnosis" selects the
	 * diagnosis title.
	 */
	private String type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.apn_setting, container, false);
		// initData must run first because initViews reads type and attaches the two adapters it
		// creates. In the other order the lists would receive null adapters.
		initData();
		initViews();
		return rootView;
	}

	private void initViews() {
		defaultInfoListView = (ListView) rootView.findViewById(R.id.apn_default_info_list);
		apnInfoListView = (ListView) rootView.findViewById(R.id.apn_info_list);
		titleText = (TextView) rootView.findViewById(R.id.apn_title_text);
		fixButton = (Button) rootView.findViewById(R.id.apn_setting_button);
		defaultInfoStateText = (TextView) rootView.findViewById(R.id.apn_default_info_state);
		backButton = (Button) rootView.findViewById(R.id.calbelix_btn_back);
		fixButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		// A missing extra (null) or any value other than "diagnosis" falls back to the rescue
		// title.
		titleText.setText(type != null && type.equals("diagnosis") ? R.string.diagnosis_apn : R.string.rescue_apn);
		defaultInfoListView.setAdapter(defaultInfoAdapter);
		apnInfoListView.setAdapter(apnInfoAdapter);
	}

	private void initData() {
		presenter = new ApnFixPresenter(this);
		type = getActivity().getIntent().getStringExtra("type");
		defaultInfoAdapter = new ApnSettingListAdapter(getActivity());
		apnInfoAdapter = new ApnSettingListAdapter(getActivity());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The view id is compared against the buttons' own ids, so clicks from any other view do
		// nothing.
		if (id == fixButton.getId()) {
			presenter.start();
		} else if (id == backButton.getId()) {
			getActivity().finish();
		}
	}

	@Override
	public void onResume() {
		presenter.stop();
		super.onResume();
	}

	@Override
	public void showToast(int resid) {
		Toast.makeText(getActivity(), resid, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onEvent(Bundle data) {
		// The two flags are checked independently, so one bundle can refresh both lists. An absent
		// flag defaults to false and leaves that list as it was.
		if (data.getBoolean("key_apn_default", false)) {
			defaultInfoAdapter.setItems((List) data.getSerializable("key_update_apn_default_list"));
			defaultInfoAdapter.notifyDataSetChanged();
		}
		if (data.getBoolean("key_apn_info", false)) {
			apnInfoAdapter.setItems((ArrayList) data.getSerializable("key_update_apn_info_list"));
			apnInfoAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void showFixDialog() {
		// The dialog is built on the first call and kept, so later calls show the same instance
		// again.
		if (fixDialog == null) {
			fixDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.calbelix_fix_apn_root)
					.setTitle(R.string.information)
					.setPositiveButton(R.string.calbelix_fix_apn_system, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Opens the system APN settings screen through its intent action.
							Intent intent = new Intent("android.settings.APN_SETTINGS");
							startActivity(intent);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
		}
		fixDialog.show();
	}
}
