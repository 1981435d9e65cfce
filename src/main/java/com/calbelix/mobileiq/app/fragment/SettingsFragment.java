/*
 * Builds a settings screen from a preference XML, fills each row's summary, text or switch state
 * from the settings store, and then reacts to edits. Each edit goes through onPreferenceChange,
 * which writes the value to settings and then runs side effects for that key, such as switching
 * servers, showing or hiding the task bar notification, or rescheduling failed-report sync. The
 * server picker lists the configured servers collected in onCreate together with a stored history
 * of URLs. Server switches, version checks and manual syncs each show a progress dialog. The
 * broadcast receiver registered in onViewCreated, the sync callback or a 10 second timer closes
 * it.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.common.SystemManager;
import com.calbelix.lang.LanguagePack;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.contract2.ViewRegistry;
import com.calbelix.mobileiq.app.custom.CustomizePreference;
import com.calbelix.mobileiq.app.custom.EditTextStringPreference;
import com.calbelix.mobileiq.appconfig.ApplicationManager;
import com.calbelix.mobileiq.constants.PreferenceKeys;
import com.calbelix.mobileiq.resource.TaskBarNotification;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.mobileiq.ui.TimePickerDialog;
import com.calbelix.ndk.test.TestManager;
import com.calbelix.preference.Preferences;
import com.calbelix.update.DefaultUpdateActivity;
import com.calbelix.util.CommonUtils2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for every preference on the screen. The versionCheck row is the exception:
 * it gets a button click handler and a bind callback instead.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnClickListener, CustomizePreference.OnBindViewListener, PreferenceKeys {

    private static final String TAG = "SettingsFragment";
    /**
     * Broadcast action the receiver filters on for version-check results; it also needs an
     * "action" extra naming the check task.
     */
    private static final String CHECK_VERSION_ACTION = "com.calbelix.mobileiq.action.ACTION_CHECK_LATEST_VERSION";
    /**
     * Handler with no explicit looper, so it is bound to the thread that creates the fragment; it
     * is used to run the connect timeout and the sync result UI work.
     */
    private Handler handler = new Handler();
    private ListView listView;
    /**
     * Progress dialog shared by the version check and the manual failed-report sync; it is
     * replaced on every show.
     */
    private ProgressDialog checkVersionDialog;
    /**
     * Non-null only while a server switch is waiting for a result; the timeout runnable and the
     * receiver both set it back to null after dismissing it.
     */
    private ProgressDialog connectingDialog;
    private IntentFilter intentFilter;
    private BroadcastReceiver statusReceiver;
    private boolean checkingVersion = false;
    /**
     * Maps a display name to its server URL, and the config's default server to itself; it is
     * filled in onCreate.
     */
    private HashMap<String, String> serverUrls;
    private EditTextStringPreference defaultServerPref;
    /**
     * Runs as the pre-show callback of the defaultServer row. With no configured servers and no
     * history it shows a toast and passes false to setSkipDialog. Otherwise it passes true and
     * opens the server chooser.
     */
    private Runnable serverListRunnable = new Runnable() {
        
        @Override
        public void run() {
            Set<String> urls = getHistoryUrls();
            if (serverUrls.isEmpty() && urls.size() <= 0) {
                Toast.makeText(getActivity(), getString(R.string.server_list_empty), Toast.LENGTH_SHORT).show();
                defaultServerPref.setSkipDialog(false);
            } else {
                defaultServerPref.setSkipDialog(true);
                showServerChooser(defaultServerPref, urls);
            }
        }
    };
    
    /**
     * Posted 10 seconds after a server switch starts. It acts only if the connecting dialog is
     * still open, which means no SERVER_CONNECT_CHANGED broadcast arrived first.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        
        @Override
        public void run() {
            if (connectingDialog != null) {
                connectingDialog.dismiss();
                connectingDialog = null;
                Toast.makeText(getActivity(), LanguagePack.getInstance().getText("Lang.NetClient.networkNoConnect"), Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    /**
     * Index checked in the server chooser; single-choice clicks update it, and the OK button reads
     * it.
     */
    private int selectedServerIndex = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference file name must be set before the XML is inflated, so the inflated
        // preferences are bound to that file.
        getPreferenceManager().setSharedPreferencesName("preference_config");
        addPreferencesFromResource(R.xml.settings_preferences);
        // Summaries are filled before listeners are attached. serverUrls is built further down,
        // but the listeners that read it run only on later user actions.
        initSummaries(getPreferenceScreen());
        setupPreferenceListeners(getPreferenceScreen());
        
        JSONArray serverList = ApplicationManager.ApplicationManagerFactory.getInstance(getActivity()).getConfig().getServerList();
        serverUrls = new HashMap<String, String>();
        String configServer = ApplicationManager.ApplicationManagerFactory.getInstance(getActivity()).getConfig().getDefaultServer();
        // The config default server is keyed by its own URL. onPreferenceChange then finds it in
        // serverUrls and treats it as a known server rather than adding it to history.
        if (!TextUtils.isEmpty(configServer)) {
            serverUrls.put(configServer, configServer);
        }
        if (serverList != null) {
            int len = serverList.length();
            String server = null;
            String displayName = null;
            JSONObject serverObj = null;
            // Entries that are not objects, or that have an empty "server" or "name", are skipped.
            // A repeated name keeps the last URL because HashMap.put replaces the earlier one.
            for (int i = 0; i < len; i++) {
                serverObj = serverList.optJSONObject(i);
                if (serverObj != null) {
                    server = serverObj.optString("server");
                    if (!TextUtils.isEmpty(server)) {
                        displayName = serverObj.optString("name");
                        if (!TextUtils.isEmpty(displayName)) {
                            serverUrls.put(displayName, server);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Divider removal assumes the standard list id; findViewById returns null if the layout
        // has no such list.
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDivider(null);
        // Registration happens per view creation; registerStatusReceiver first unregisters any
        // receiver left from an earlier view.
        registerStatusReceiver();
    }
    
    /**
     * Walks the preference tree recursively: nested groups are descended into, and each leaf gets
     * listeners. The cast requires defaultServer to be an EditTextStringPreference, or a
     * ClassCastException is thrown.
     */
    private void setupPreferenceListeners(PreferenceGroup preferenceGroup) {
        
        // Looked up from the root screen on every recursive call, so each pass assigns the same
        // object.
        defaultServerPref = (EditTextStringPreference) getPreferenceScreen().findPreference("defaultServer");
        defaultServerPref.setPreShowCallback(serverListRunnable);
        for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
            Preference preference = preferenceGroup.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                setupPreferenceListeners((PreferenceGroup) preference);
            } else {
                // The version row gets a button listener and a bind callback instead of the change
                // and click listeners, so it never reaches onPreferenceChange.
                if ("versionCheck".equals(preference.getKey())) {
                    CustomizePreference pref = ((CustomizePreference) preference);
                    pref.addClickListener(R.id.version_check_button, this);
                    pref.setOnBindViewListener(this);
                } else {
                    preference.setOnPreferenceClickListener(this);
                    preference.setOnPreferenceChangeListener(this);
                }
            }
        }
    }
    
    /**
     * Each setter silently does nothing when its key is absent from the XML, so rows can be
     * removed from the layout without touching this method.
     */
    private void initSummaries(PreferenceGroup preferenceGroup) {
        
        setPreferenceSummary(preferenceGroup, "key_ip_info_location", IManager.ManagerHolder.requireInstance().getSystemManager().getAttributionArea()); // the attribution area
        setPreferenceSummary(preferenceGroup, "key_ip_info_local_ip", SystemManager.getInstance().getLocalIpv4Address());
        setPreferenceSummary(preferenceGroup, "key_ip_info_inet_ip", IManager.ManagerHolder.requireInstance().getSystemManager().getNetIp());
        setPreferenceSummary(preferenceGroup, "key_ip_info_server_name", IManager.ManagerHolder.requireInstance().getSettings().getString("serverName"));
        // Concatenating with an empty string turns the client id into text, whatever its type.
        setPreferenceSummary(preferenceGroup, "key_ip_info_client_id_name", IManager.ManagerHolder.requireInstance().getSystemManager().getClientId() + "");
        
        Preferences settings = IManager.ManagerHolder.requireInstance().getSettings();
        
        boolean isUsePersistServer = settings.getBoolean("isUsePersistServer", false);
        String sv = IManager.ManagerHolder.requireInstance().getBaseServerUrl();
        String svName = IManager.ManagerHolder.requireInstance().getSettings().getString("serverName");
        setPreferenceText(preferenceGroup, "defaultServer", !isUsePersistServer && !TextUtils.isEmpty(sv) ? sv : svName);
        
        setPreferenceTextFromConfig(preferenceGroup, "failedReportDatabaseMaxCount", "100");
        setDurationSummary(preferenceGroup, "failedReportDatabaseTimeout", 1000L * 60 * 60 * 24 * 30);
        setDurationSummary(preferenceGroup, "failedReportDatabaseSyncPeriod", 1000L * 60 * 60);
        setSwitchChecked(preferenceGroup, "failedReportDatabaseEnable", IManager.ManagerHolder.requireInstance().getApplicationManager().getConfig().isFailedReportEnabled());
        setSwitchChecked(preferenceGroup, "isUsePersistServer", false);
        setSwitchChecked(preferenceGroup, "isSystemBackgroundTest", false);
        setSwitchChecked(preferenceGroup, "isSystemAutoSetChecked", false);
        setSwitchChecked(preferenceGroup, "isSystemOpenGpsSetChecked", false);
        setSwitchChecked(preferenceGroup, "isSystemTaskBarSetChecked", false);
        setSwitchChecked(preferenceGroup, "isSystemAutoAssistSetChecked", false);
        
    }
    
    /**
     * Returns whether the key was found; every caller here ignores the result.
     */
    private boolean setPreferenceSummary(PreferenceGroup preferenceGroup, String key, String newValue) {
        Preference preference = preferenceGroup.findPreference(key);
        if (preference != null) {
            preference.setSummary(newValue);
            return true;
        }
        return false;
    }
    
    /**
     * Sets both the summary and the edit text, so the dialog opens with the value already shown.
     * The cast requires the key to name an EditTextPreference.
     */
    private boolean setPreferenceText(PreferenceGroup preferenceGroup, String key, String text) {
        EditTextPreference preference = (EditTextPreference) preferenceGroup.findPreference(key);
        if (preference != null) {
            preference.setSummary(text);
            preference.setText(text);
            return true;
        }
        return false;
    }
    
    private boolean setDurationSummary(PreferenceGroup preferenceGroup, String key, long defValue) {
        Preference preference = preferenceGroup.findPreference(key);
        if (preference != null) {
            // The stored value is multiplied by 1000 before formatting; the default is used only
            // when nothing is stored under the key.
            long duration = IManager.ManagerHolder.requireInstance().getSettings().getLong(key, defValue) * 1000;
            preference.setSummary(CommonUtils2.formatDurationCn(duration));
            return true;
        }
        return false;
    }
    
    private boolean setPreferenceTextFromConfig(PreferenceGroup preferenceGroup, String key, String defValue) {
        EditTextPreference preference = (EditTextPreference) preferenceGroup.findPreference(key);
        if (preference != null) {
            // The stored value wins over defValue, and the same string is used for both the
            // summary and the edit field.
            String text = IManager.ManagerHolder.requireInstance().getSettings().getString(key, defValue);
            preference.setSummary(text);
            preference.setText(text);
            return true;
        }
        return false;
    }
    
    /**
     * The value parameter is only the fallback; the stored boolean decides the switch state. A
     * stored false therefore overrides a true fallback.
     */
    private boolean setSwitchChecked(PreferenceGroup preferenceGroup, String key, Boolean value) {
        SwitchPreference preference = (SwitchPreference) preferenceGroup.findPreference(key);
        if (preference != null) {
            boolean isChecked = IManager.ManagerHolder.requireInstance().getSettings().getBoolean(key, value);
            preference.setChecked(isChecked);
            return true;
        }
        return false;
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        // Every change is written to settings here, before any of the key-specific handling below,
        // including values that branch later replaces; an empty defaultServer, which is rejected
        // below, is not written.
        if (newValue instanceof Boolean) {
            IManager.ManagerHolder.requireInstance().getSettings().putBoolean(key, (Boolean) newValue);
        } else if (!"defaultServer".equals(key) || !TextUtils.isEmpty(newValue.toString())) {
            IManager.ManagerHolder.requireInstance().getSettings().putString(key, newValue.toString());
        }
        // An empty branch keeps this key out of the branches below, so this change is only stored
        // by the write above.
        if ("isUsePersistServer".equals(key)) {
            //「使用默认服务器」变化
        } else if ("defaultServer".equals(key)) {
            String server = newValue.toString();
            if (TextUtils.isEmpty(server)) {
                Toast.makeText(getActivity(), R.string.server_null, Toast.LENGTH_SHORT).show();
                return false;
            }
            String baseUrl = null;
            String sv = server;
            boolean inHistory = false;
            if (!sv.startsWith("http://") && !sv.startsWith("https://")) {
                baseUrl = serverUrls.get(sv);
                if (!TextUtils.isEmpty(baseUrl)) {
                    // The flag means the value was found among the configured servers, and those
                    // are never written to the URL history.
                    inHistory = true;
                } else {
                    sv = "http://" + sv;
                    baseUrl = sv;
                }
            } else {
                baseUrl = sv;
            }
            // Covers configured URLs stored without a scheme; input that already has one is left
            // unchanged.
            if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                baseUrl = "http://" + baseUrl;
            }
            preference.setSummary(sv);
            // The dialog and the timeout are set up before switchServer is called, so the reply
            // broadcast finds both and can cancel them.
            showConnectingDialog(LanguagePack.getInstance().getText("Lang.NetClient.loadingForwardConfigDefault"));
            handler.postDelayed(connectTimeoutRunnable, 10 * 1000);
            IManager.ManagerHolder.requireInstance().getSettings().putString("serverName", sv);
            // Overwrites the raw text written at the top of this method with the normalized URL.
            IManager.ManagerHolder.requireInstance().getSettings().putString("defaultServer", baseUrl);
            if (!inHistory) {
                // The history is a set, so choosing the same URL again adds nothing new.
                addToHistory(baseUrl);
            }
            IManager.ManagerHolder.requireInstance().switchServer(baseUrl, null);
        } else if ("isSystemTaskBarSetChecked".equals(key)) {
            if ((Boolean) newValue) {
                // show
                TaskBarNotification.updateNotification(true);
            } else {
                // hide
                TaskBarNotification.cancelNotification();
            }
        } else if ("isSystemBackgroundTest".equals(key)) {
            // Only turning the switch off clears the test manager and the view registry; turning
            // it on does nothing further here.
            if (!(Boolean) newValue) {
                TestManager.get().clear();
                ViewRegistry.getInstance().clear();
            }
        } else if ("isSystemOpenGpsSetChecked".equals(key)) {
            if ((Boolean) newValue) {
                MobileIQApplication.initialized = false;
            }
        } else if ("failedReportDatabaseEnable".equals(key)) {
            // enable changed
            IManager.ManagerHolder.requireInstance().scheduleFailedReportSync();
        } else if ("failedReportDatabaseMaxCount".equals(key)) {
            String text = newValue.toString();
            // An empty entry falls back to "100", the same default used when the summary is first
            // filled. It replaces the empty string stored above.
            if (TextUtils.isEmpty(text)) {
                text = "100";
            }
            preference.setSummary(text);
            IManager.ManagerHolder.requireInstance().getSettings().putString(key, text);
            // max size changed
            IManager.ManagerHolder.requireInstance().scheduleFailedReportSync();
        } else if ("failedReportDatabaseTimeout".equals(key)) {
            // timeout changed
            IManager.ManagerHolder.requireInstance().scheduleFailedReportSync();
        } else if ("failedReportDatabaseSyncPeriod".equals(key)) {
            // sync period changed
            IManager.ManagerHolder.requireInstance().scheduleFailedReportSync();
        }
        return true;
    }
    
    /**
     * Reads the stored set, adds the URL and writes the whole set back under the same key.
     */
    private void addToHistory(String server) {
        Set<String> his = getHistoryUrls();
        his.add(server);
        IManager.ManagerHolder.requireInstance().getSettings().putStringSet("urlToHistoryList", his);
    }
    
    private Set<String> getHistoryUrls() {
        // A fresh empty set is the default when no history is stored yet.
        return IManager.ManagerHolder.requireInstance().getSettings().getStringSet("urlToHistoryList", new HashSet<String>());
    }
    
    @Override
    public void onClick(View v) {
        // Only the version-check button is wired to this listener; other ids are ignored.
        switch (v.getId()) {
            case R.id.version_check_button:
                // The flag and dialog are set up only when the environment check passes. If it
                // fails, the click has no visible effect.
                if (IManager.ManagerHolder.requireInstance().validateEnvironment()) {
                    checkingVersion = true;
                    showCheckVersionDialog(getString(R.string.version_checking));
                    IManager.ManagerHolder.requireInstance().startUpdateCheck();
                }
                break;
        }
    }
    
    private void showServerChooser(Preference preference, Set<String> history) {
        // Mixes display names from config with full URLs from history. Names are resolved through
        // serverUrls in onPreferenceChange, and URLs that carry a scheme pass through unchanged.
        Set<String> servers = new HashSet<String>(serverUrls.keySet());
        servers.addAll(history);
        if (servers.size() == 0) {
            // The list always has at least one entry, so the chooser never opens empty.
            servers.add(IManager.ManagerHolder.requireInstance().getBaseServerUrl());
        }
        // Item order follows HashSet iteration, so it is not stable between openings.
        final String[] items = servers.toArray(new String[0]);
        // The stored server name, when present, takes priority over the base URL in finding the
        // current item, because onPreferenceChange stores the typed or chosen label as serverName.
        String mCurrentServer = IManager.ManagerHolder.requireInstance().getBaseServerUrl();
        String svName = IManager.ManagerHolder.requireInstance().getSettings().getString("serverName");
        if (!TextUtils.isEmpty(svName)) {
            mCurrentServer = svName;
        }
        // If no item matches, selectedServerIndex keeps whatever value it already had.
        for (int i = 0; i < items.length; i++) {
            if (mCurrentServer.equals(items[i])) {
                selectedServerIndex = i;
                break;
            }
        }
        if (selectedServerIndex < 0) {
            selectedServerIndex = 0;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(preference.getTitle());
        builder.setSingleChoiceItems(items, selectedServerIndex, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedServerIndex = which;
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectedServerIndex != -1 && selectedServerIndex < items.length) {
                    // The choice goes through callChangeListener, so it takes the same path as a
                    // typed value in onPreferenceChange.
                    defaultServerPref.callChangeListener(items[selectedServerIndex]);
                }
            }
        }).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.custom, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The neutral button hands off to the preference's own click handling so that a
                // server not in the list can be typed in.
                defaultServerPref.performClickOn(getPreferenceScreen());
            }
        });
        builder.create().show();
    }
    
    private void registerStatusReceiver() {
        // Avoids registering a second receiver when the view is created again for the same
        // fragment.
        if (statusReceiver != null) getActivity().unregisterReceiver(statusReceiver);
        intentFilter = new IntentFilter();
        intentFilter.addAction(CHECK_VERSION_ACTION);
        intentFilter.addAction("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED");
        
        statusReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(CHECK_VERSION_ACTION)) { // update checks
                    String act = intent.getStringExtra("action");
                    // Other values of the "action" extra are ignored, and the dialog stays open
                    // for them.
                    if ("com.calbelix.update.ACTION_CHECK_LATEST_VERSION_TASK".equals(act)) {
                        if (null != checkVersionDialog) {
                            checkVersionDialog.cancel();
                            checkVersionDialog = null;
                        }
                        if (checkingVersion) {
                            checkingVersion = false;
                        }
                        if (intent.getBooleanExtra("has_latest_version", false)) {
                            Intent updateIntent = new Intent(getActivity(), DefaultUpdateActivity.class);
                            // All extras from the result broadcast are passed on unchanged to the
                            // update screen.
                            updateIntent.putExtras(intent.getExtras());
                            startActivity(updateIntent);
                        } else {
                            // A missing "has_latest_version" extra counts as false and shows this
                            // toast.
                            Toast.makeText(getActivity(), R.string.version_check_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (action.equals("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED")) {
                    // Any connect broadcast closes the dialog and stops the timeout, but only the
                    // "success" and "failed" statuses show a toast.
                    if (connectingDialog != null) {
                        connectingDialog.dismiss();
                        connectingDialog = null;
                    }
                    handler.removeCallbacks(connectTimeoutRunnable);
                    if ("success".equals(intent.getStringExtra("status"))) {
                        Toast.makeText(getActivity(), LanguagePack.getInstance().getText("Lang.NetClient.testsererConnected"), Toast.LENGTH_SHORT).show();
                    } else if ("failed".equals(intent.getStringExtra("status"))) {
                        Toast.makeText(getActivity(), LanguagePack.getInstance().getText("Lang.NetClient.networkNoConnect"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        // This is registered when the view is created and unregistered when the view is created
        // again or in onDestroy.
        // Only this app may send to it: the not-exported flag from API 33, a signature permission below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(statusReceiver, intentFilter, getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the pending timeout so it does not run after the fragment is destroyed.
        handler.removeCallbacks(connectTimeoutRunnable);
        if (connectingDialog != null) connectingDialog.dismiss();
        // Matches the registration from onViewCreated; the field holds the latest receiver.
        getActivity().unregisterReceiver(statusReceiver);
    }
    
    /**
     * Reuses one dialog while the field is non-null and only changes its message, so repeated
     * calls never stack dialogs.
     */
    private void showConnectingDialog(String msg) {
        if (connectingDialog == null) {
            connectingDialog = new ProgressDialog(getActivity());
            connectingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            connectingDialog.setIndeterminate(true);
            
            // Unlike the version dialog, this one can be dismissed by the user. The field stays
            // set until the receiver or the timeout clears it.
            connectingDialog.setCancelable(true);
        }
        connectingDialog.setMessage(msg);
        if (!connectingDialog.isShowing()) {
            connectingDialog.show();
        }
    }
    
    private void showCheckVersionDialog(String msg) {
        // A new non-cancelable dialog on every call; the field always holds the latest one. It
        // closes only when a result arrives.
        checkVersionDialog = new ProgressDialog(getActivity());
        checkVersionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkVersionDialog.setMessage(msg);
        checkVersionDialog.setIndeterminate(true);
        checkVersionDialog.setCancelable(false);
        checkVersionDialog.show();
    }
    
    @Override
    public void onViewBound(CustomizePreference preference, ViewGroup view) {
        if ("versionCheck".equals(preference.getKey())) {
            SystemManager sm = SystemManager.getInstance();
            TextView nameText = (TextView) view.findViewById(R.id.version_name_view);
            TextView copyRightText = (TextView) view.findViewById(R.id.copyRightView);
            TextView serverVersionText = (TextView) view.findViewById(R.id.server_version);
            
            nameText.setText(String.format("v%s", sm.getAppVersionName()));
            serverVersionText.setText(String.format("服务器版本: ( %s )", IManager.ManagerHolder.requireInstance().getApplicationManager().getConfig().getServerVersion()));
            copyRightText.setText(IManager.ManagerHolder.requireInstance().getApplicationManager().getConfig().getCopyRight());
            
        }
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();
        // The two duration rows open the picker and return true to mark the click as handled.
        if ("failedReportDatabaseTimeout".equals(key)) {
            showTimePicker(preference);
            return true;
        } else if ("failedReportDatabaseSyncPeriod".equals(key)) {
            showTimePicker(preference);
            return true;
        } else if ("failedReportDatabaseSyncNow".equals(key)) {
            showCheckVersionDialog(getString(R.string.synchronizing));
            // Reuses the version-check dialog field for sync progress; the callback closes it.
            IManager.ManagerHolder.requireInstance().syncFailedReports(new Task.TaskCallback() {
                
                @Override
                public void onTaskComplete(Task task, final Bundle result) {
                    // The result is read in the callback, while the dialog and toast work is
                    // posted through the handler.
                    final boolean success = result.getBoolean("result_success", false);
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (checkVersionDialog != null) checkVersionDialog.cancel();
                            // A missing "sync_size" extra is treated as 0 in the success message.
                            int size = result.getInt("sync_size", 0);
                            String msg = success ? String.format(getString(R.string.sync_success), size) : getString(R.string.sync_failed);
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            return true;
        }
        return false;
    }
    
    private void showTimePicker(final Preference preference) {
        // Splits the stored value using millisecond divisors. For example, 90,000,000 gives 1 day
        // (86,400,000), then 1 hour (3,600,000), then 0 minutes; anything below a minute is
        // dropped.
        long time = IManager.ManagerHolder.requireInstance().getSettings().getLong(preference.getKey(), 0);
        long day = time / (1000 * 60 * 60 * 24);
        time = time % (1000 * 60 * 60 * 24);
        long hour = time / (1000 * 60 * 60);
        time = time % (1000 * 60 * 60);
        long min = time / (60 * 1000);
        new TimePickerDialog.Builder(getActivity()).setDay((int) day).setHour((int) hour).setMinute((int) min).setOnTimeSetListener(new TimePickerDialog.Builder.OnTimeSetListener() {
            
            @Override
            public void onTimeSet(DialogInterface dialog, int day, int hour, int minute) {
                // Rebuilds the value in long arithmetic. The (long) cast matters: day * 86,400,000
                // as an int overflows from 25 days on. With 1 day, 1 hour and 0 minutes the result
                // is 90,000,000.
                long time = (long) day * 1000 * 60 * 60 * 24 + hour * 1000L * 60 * 60 + minute * 1000L * 60;
                IManager.ManagerHolder.requireInstance().getSettings().putLong(preference.getKey(), time);
                // The summary passes the stored value times 1000 to formatDurationCn, and sync is
                // rescheduled so the new setting takes effect.
                preference.setSummary(CommonUtils2.formatDurationCn(time * 1000));
                IManager.ManagerHolder.requireInstance().scheduleFailedReportSync();
            }
        }).create().show();
    }
}
