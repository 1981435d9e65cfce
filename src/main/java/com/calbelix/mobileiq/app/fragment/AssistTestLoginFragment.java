/*
 * Runs a login screen for the assist test. It loads the saved account, password, remember flag and
 * SIM subscriber id, fills the form, then creates a VerifyCodePresenter and asks it to refresh.
 * showQrCode later puts the returned bitmap into the verify code image. The login and IMSI buttons
 * check the environment, then pass the LoginInfo from getDeviceInfo to presenter.onResult with
 * mode 1 or 2. The presenter's onStatus, onResult, onError and onDetail callbacks drive one shared
 * progress dialog and the toasts. onDetail swaps in AssistTestFragment, and waits for onResume if
 * the fragment is not resumed.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.common.SystemManager;
import com.calbelix.lang.LanguagePack;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.contract2.ViewWithHandle;
import com.calbelix.mobileiq.app.presenter.VerifyCodePresenter;
import com.calbelix.mobileiq.app.view.DeviceView;
import com.calbelix.mobileiq.bean.LoginInfo;
import com.calbelix.mobileiq.constants.AgentKeys;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;
import com.calbelix.preference.Preferences;
import com.calbelix.util.Logger;

public class AssistTestLoginFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, DeviceView, AgentKeys {
	private View rootView;
	private ViewWithHandle presenter;
	private EditText accountEdit;
	private EditText passwordEdit;
	private EditText verifyCodeEdit;
	private ImageView verifyCodeImage;
	private CheckBox rememberPasswordCheck;
	private Button loginButton;
	private Button imsiLoginButton;
	private TextView imsiInfoText;
	private String account;
	private String password;
	private String verifyCode;
	private boolean rememberPassword;
	private String imsi;
	/**
	 * Holds the next fragment when onDetail arrives while this one is not resumed; onResume
	 * commits it and sets it back to null.
	 */
	private Fragment pendingFragment = null;
	private LinearLayout verifyCodeLayout;
	private final String logTag = getClass().getSimpleName();

	private Button backButton = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initViews copies the fields that loadSavedCredentials fills into the widgets, so the two
		// calls must run in this order, and both before the presenter is created.
		rootView = inflater.inflate(R.layout.assist_test_login_fragment, container, false);
		loadSavedCredentials();
		initViews();
		presenter = new VerifyCodePresenter(this);
		presenter.refresh();
		return rootView;
	}

	/**
	 * Created lazily by the first onStatus call whose status is not 5, then reused for every later
	 * message until onDestroy.
	 */
	private ProgressDialog progressDialog = null;

	@Override
	public void onDestroy() {
		// Dismissed here so the dialog does not outlive the fragment.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		super.onDestroy();
	}

	@Override
	public void onStatus(final int statue, String message) {
		// Every call first hides the current dialog, so onStatus(5, null) is how this class hides
		// it; any other status shows it again with the new message.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		if(statue == 5) {
			return;
		}

		if(progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//Don't show title
			progressDialog.setIndeterminate(true);
			// Cancelling the dialog with back also cancels the presenter's running request.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					presenter.cancel();
				}
			});
			progressDialog.setCancelable(true);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	@Override
	public Object onAction(int event, Bundle extra) {
		return null;
	}

	@Override
	public void onAgentStarting(Bundle event) {
		onStatus(6, LanguagePack.getInstance().getText("Lang.AppModule.ASSIST_TEST.startingAgent"));
	}

	@Override
	public void onResult(ModelListener.ResultCallback callback, int result, Bundle extra) {

	}

	@Override
	public void onResult(int result, Bundle extra) {
		String loginInfo = extra.getString("login_info");
		// A missing error code reads as 0, which matches neither check below.
		int errorCode = extra.getInt("login_error_code", 0);
		String imageCodeErrorInfo = LanguagePack.getInstance().getText("Lang.Error.17");
		// The verify image goes back to the gray placeholder after every result until the
		// presenter supplies a new one.
		verifyCodeImage.setImageResource(R.color.gray);
		// When the message equals that localized error text, the saved password is cleared, a new
		// code is requested and the old input is emptied.
		if (imageCodeErrorInfo.equals(loginInfo)) {
			clearSavedCredentials();
			presenter.refresh();
			verifyCodeEdit.setText("");
		}

		// Both this block and the one above can run for the same result, and each calls refresh.
		if(errorCode == 29 || ManagerHolder.requireInstance().isRegistered()){
			verifyCodeLayout.setVisibility(View.VISIBLE);
			presenter.refresh();
			verifyCodeEdit.setText("");
		}
		if(!TextUtils.isEmpty(loginInfo)) {
			Toast.makeText(getActivity(), loginInfo, Toast.LENGTH_SHORT).show();
		}
		// The dialog is hidden only after any toast is shown.
		onStatus(5, null);
	}

	@Override
	public void onDetail(Bundle detail) {
		Logger.info(logTag,"agent start work");
		onStatus(5, null);
		// Marks the activity intent before switching, so it is set even when the switch is
		// deferred.
		getActivity().getIntent().putExtra("key_new_action", true);
		// Fragment transactions are committed only while resumed; otherwise the replacement is
		// kept for onResume.
		if(isResumed()){
			presenter.destroy();
			getActivity().getFragmentManager().beginTransaction()
					.replace(R.id.content_view_container, new AssistTestFragment())
					.commit();
		} else {
			pendingFragment = new AssistTestFragment();
		}
	}

	@Override
	public void onResume() {
		if (pendingFragment != null) {
			presenter.destroy();
			getActivity().getFragmentManager().beginTransaction()
					.replace(R.id.content_view_container, pendingFragment)
					.commit();
			pendingFragment = null;
		}
		super.onResume();
	}

	@Override
	public void onEvent(Bundle event) {
	}

	@Override
	public void onError(int error, Bundle extra) {
		onStatus(5, null);
		presenter.refresh();
		Toast.makeText(getActivity(), getActivity().getString(R.string.agent_connect_failed), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showToast(String info) {
		Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			// Login only starts when validateEnvironment returns true; otherwise the click does
			// nothing here.
			if(ManagerHolder.requireInstance().validateEnvironment()){
				doLogin();
			}
			break;

		case R.id.remember_password_check:
			saveCredentials();
			break;

		case R.id.imsi_login_button:
			// imsi is null when no subscriber id was read, so IMSI login is refused with a toast.
			if (imsi == null) {
				showToast(getString(R.string.imsi_info));
			} else {
				if(ManagerHolder.requireInstance().validateEnvironment()) {
					onStatus(6, LanguagePack.getInstance().getText("Lang.AppModule.ASSIST_TEST.dialStateStart"));
					// Same LoginInfo as a normal login, sent with mode 2 instead of 1.
					presenter.onResult(2, getDeviceInfo());
				}
			}
			break;
		case R.id.verifycode_imag:
			verifyCodeImage.setImageResource(R.color.gray);
			if(ManagerHolder.requireInstance().validateEnvironment()) {
				presenter.refresh();
			}
			break;
		case R.id.calbelix_assist_btn_back:
			getActivity().finish();
			break;
		}

	}

	/**
	 * The user name is always stored. The password and flag are stored only when the box is
	 * checked; unchecking does not remove them here, clearSavedCredentials does.
	 */
	private void saveCredentials(){
		Preferences preference = ManagerHolder.requireInstance().getAppPreferences();
		String username = accountEdit.getText().toString();
		String pwd = passwordEdit.getText().toString();
		preference.putString("user", username);
		if (rememberPasswordCheck.isChecked()) {
			preference.putString("passwd", pwd);
			preference.putBoolean("isServerChecked", true);
		}

	}

	/**
	 * Keeps the stored user name, so the account field is still filled next time.
	 */
	private void clearSavedCredentials() {
		Preferences preference = ManagerHolder.requireInstance().getAppPreferences();
		preference.putString("passwd", "");
		preference.putBoolean("isServerChecked", false);
	}

	/**
	 * Trims each field, then stops at the first empty one in order and focuses it. Example:
	 * account "  bob " becomes "bob", and password "   " becomes "", so the password field gets
	 * focus and nothing is sent. The verify code is required only when registered.
	 */
	private void doLogin(){

		account = accountEdit.getText().toString();
		password = passwordEdit.getText().toString();
		verifyCode = verifyCodeEdit.getText().toString();

		account = account.trim();
		password = password.trim();
		verifyCode = verifyCode.trim();


		if (account.equals("")) {
			accountEdit.requestFocus();
			return;
		}

		if (password.equals("")) {
			passwordEdit.requestFocus();
			return;
		}

		if (verifyCode.equals("") && ManagerHolder.requireInstance().isRegistered()) {
			verifyCodeEdit.requestFocus();
			return;
		}
		onStatus(6, LanguagePack.getInstance().getText("Lang.AppModule.ASSIST_TEST.dialStateStart"));
		// Credentials are saved only after the request has been handed to the presenter.
		presenter.onResult(1, getDeviceInfo());
		saveCredentials();
	}

	private void loadSavedCredentials() {

		// Read once per view creation; getDeviceInfo reads the subscriber id again instead of
		// using this field.
		imsi = SystemManager.getInstance().getSubscriberId();
		Preferences preference = ManagerHolder.requireInstance().getAppPreferences();
		account = preference.getString("user", "");
		password = preference.getString("passwd", "");
		rememberPassword = preference.getBoolean("isServerChecked", false);
	}

	/**
	 * initiate View
	 */
	private void initViews() {

		verifyCodeLayout = (LinearLayout) rootView.findViewById(R.id.verifycode_layout);
		// Show the verify code input when registered.
		if (ManagerHolder.requireInstance().isRegistered()) {
			verifyCodeLayout.setVisibility(View.VISIBLE);
		}
		
		accountEdit = (EditText) rootView.findViewById(R.id.account_edit);
		passwordEdit = (EditText) rootView.findViewById(R.id.password_edit);
		verifyCodeEdit = (EditText) rootView.findViewById(R.id.verifycode_edit);
		verifyCodeImage = (ImageView) rootView.findViewById(R.id.verifycode_imag);
		rememberPasswordCheck = (CheckBox) rootView.findViewById(R.id.remember_password_check);
		loginButton = (Button) rootView.findViewById(R.id.login_button);
		imsiLoginButton = (Button) rootView.findViewById(R.id.imsi_login_button);
		backButton = (Button) rootView.findViewById(R.id.calbelix_assist_btn_back);
		imsiInfoText = (TextView) rootView.findViewById(R.id.imsi_info_text);
		if (imsi != null) {
			String imsiInfo = "IMSI"+":"+imsi;
			imsiInfoText.setText(imsiInfo);
		}
		accountEdit.setText(account);
		passwordEdit.setText(password);
		accountEdit.setOnFocusChangeListener(this);
		// Set before the listener below is attached, so restoring the saved state does not trigger
		// a save or clear.
		rememberPasswordCheck.setChecked(rememberPassword);
		loginButton.setOnClickListener(this);
		imsiLoginButton.setOnClickListener(this);
		verifyCodeImage.setOnClickListener(this);
		// Checking the box saves the current form at once; unchecking wipes the stored password
		// and flag.
		rememberPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					saveCredentials();
				} else {
					clearSavedCredentials();
				}
			}
		});

		backButton.setOnClickListener(this);
	}

	@Override
	public LoginInfo getDeviceInfo() {
		// Overwrites the account, password and verifyCode fields with the trimmed widget text on
		// every call.
		account = accountEdit.getText().toString();
		password = passwordEdit.getText().toString();
		verifyCode = verifyCodeEdit.getText().toString();

		account = account.trim();
		password = password.trim();
		verifyCode = verifyCode.trim();
		LoginInfo userInfo = new LoginInfo();
		userInfo.account = account;
		userInfo.password = password;
		userInfo.verifyCode = verifyCode;
		userInfo.imsi = SystemManager.getInstance().getSubscriberId();
		// rememberMe comes from the checkbox's current state, not from the stored preference.
		userInfo.rememberMe = rememberPasswordCheck.isChecked();
		return userInfo;
	}

	@Override
	public void showQrCode(Bitmap bitmap) {
		verifyCodeImage.setImageBitmap(bitmap);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus){
		// Runs on both gaining and losing focus in the account field. When not registered, the
		// code box is hidden and its text cleared.
		if (v.getId() == accountEdit.getId()) {
			if(ManagerHolder.requireInstance().isRegistered()){
				verifyCodeLayout.setVisibility(View.VISIBLE);
			} else {
				verifyCodeLayout.setVisibility(View.GONE);
				verifyCodeEdit.setText("");
			}
		}
	}
}
