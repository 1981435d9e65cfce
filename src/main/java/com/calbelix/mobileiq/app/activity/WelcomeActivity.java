/*
 * Starts the app in four steps: it stores launch parameters from the intent in the server
 * session's runtime config, checks the network, picks a server and hands over to the main screen.
 * onCreate runs initWelcome, which may finish the activity, and then checkNetwork. When
 * checkNetwork shows a dialog, that dialog's buttons, its countdown or the return from system
 * settings in onResume lead on to selectServer; otherwise selectServer runs at once. Every path of
 * selectServer either calls the ConfigurationPresenter's refresh or shows a picker whose OK saves
 * a server and then refreshes. The InputView callbacks onConfirm and onCancel open the main screen
 * with auto-connect on or off.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calbelix.common.ResourceLoader;
import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.custom.CountdownDialog;
import com.calbelix.mobileiq.app.contract2.ViewWithAction;
import com.calbelix.mobileiq.app.presenter.ConfigurationPresenter;
import com.calbelix.mobileiq.app.view.InputView;
import com.calbelix.mobileiq.appconfig.ApplicationManager;
import com.calbelix.mobileiq.resource.TaskBarNotification;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;
import com.calbelix.mobileiq.d.api.ServerSessionService;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;
import com.calbelix.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 初始化服务器，根据服务器配置项文件配置的选项选择对应的服务器。
 * */
public class WelcomeActivity extends Activity implements InputView {
    private static final String TAG = "WelcomeActivity";

    /**
     * Request codes and status codes share the values 0 and 1. onStatus switches on the
     * request codes.
     */
    private static final int REQUEST_CODE_WIFI_SETTING = 0;
    private static final int REQUEST_CODE_WIRED_SETTING =1;
    private static final int STATUS_WIFI_SETTING = 0;
    private static final int STATUS_WIRED_SETTING = 1;

    private View splashView;
    private TextView statusText;
    private ViewWithAction presenter;
    /**
     * Set when the system network settings are opened, so the next onResume runs selectServer once
     * and clears it.
     */
    private boolean returnFromSettings = false;
    /**
     * Choice from the network settings dialog. Its default 0 equals STATUS_WIFI_SETTING, matching
     * the preselected first row.
     */
    private int selectedNetworkAction;
    /**
     * Created only by showNoWiredCardDialog, and cancelled in onDestroy if present.
     */
    private CountdownDialog networkDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        initWelcome();
        // initWelcome may already have called finish for an automatic launch; in that case nothing
        // else is set up.
        if (isFinishing()) {
            return;
        }
        initViews();
        onInput(ResourceLoader.getString("app_initialize_doing"));
        onInput(ResourceLoader.getString("app_initialize_check_network"));
        // true means a dialog was shown, and that dialog leads to selectServer itself, so
        // selectServer is only called here when no dialog was needed.
        boolean needSetting = checkNetwork();
        if (!needSetting) {
            selectServer();
        }
    }

    /**
     * 选择服务器配置。
     * <p>
     *     服务器选择方式：
     *     <ul>
     *         <li>已设置服务器或已保存选择时直接继续</li>
     *         <li>配置中只有一个服务器时自动选择</li>
     *         <li>配置中有多个服务器时手动选择</li>
     *     </ul>
     * </p>
     * */
    protected void selectServer() {
        // 已设置服务器
        if(!TextUtils.isEmpty(ManagerHolder.requireInstance().getDefaultServerUrl())) {
            // A server that is already set skips the config list entirely.
            presenter.refresh();
            return;
        }
        // 恢复之前的选择
        if(!TextUtils.isEmpty(ManagerHolder.requireInstance().getSettings().getString("serverName"))) {
            presenter.refresh();
            return;
        }
        
        // URLS配置
        JSONArray servers = ApplicationManager.ApplicationManagerFactory.getInstance(this).getConfig().getServerList();
        // A missing list counts as zero servers and falls through to a plain refresh.
        int serversCount = servers == null ? 0 : servers.length();

        // 两种情况：一个配置、多个配置
        if(serversCount == 0) {
            presenter.refresh();
            return;
        } else if (serversCount == 1) {
            // An entry that is not an object, or has no server value, leads to a refresh without
            // saving anything.
            JSONObject defaultServer = servers.optJSONObject(0);
            if(defaultServer == null) {
                presenter.refresh();
                return;
            }

            String name = defaultServer.optString("name", "");
            String url = defaultServer.optString("server", "");

            if(TextUtils.isEmpty(url)) {
                presenter.refresh();
                return;
            }

            // 给url加上前缀名
            if(!TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
                final String DEFAULT_PREFIX = "http://";
                url = DEFAULT_PREFIX + url;
            }

            // Saving the name means later calls stop at the saved-selection check above.
            saveServer(name, url);
            presenter.refresh();
            return;
        }

        // 多服务器，手动选择
        if(serversCount > 1) {
            showServerPicker(servers);
        }
    }

    /**
     * Sets the URL on the manager and persists the name, the URL and the flag isUsePersistServer.
     * The stored serverName is what makes later selectServer calls skip the list.
     */
    private void saveServer(String name, String url) {
        ManagerHolder.requireInstance().setDefaultServer(url);
        ManagerHolder.requireInstance().getSettings().putString("serverName", name);
        ManagerHolder.requireInstance().getSettings().putString("defaultServer", url);
        ManagerHolder.requireInstance().putSetting("isUsePersistServer", true);
    }

    private void showServerPicker(JSONArray servers) {
        if(isFinishing()) {
            return;
        }
        // 取得所有参考点配置信息
        int length = servers.length();
        final List<String> names = new ArrayList<String>();
        final List<String> urls = new ArrayList<String>();

        // Skips entries that are not objects or have no server value, and fills names and urls
        // together so one index picks the same entry in both. With entries [A without a server, B,
        // C], names is [B, C] and picking the second row saves C.
        for (int index = 0; index < length; index ++) {
            JSONObject obj = servers.optJSONObject(index);
            if (obj == null) {
                continue;
            }
            // optString without a default gives an empty name for an entry that lacks one, so such
            // a row still appears.
            String name = obj.optString("name");
            String url = obj.optString("server");

            if(TextUtils.isEmpty(url)) {
                continue;
            }

            // 给url加上前缀名
            if(!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            names.add(name);
            urls.add(url);
        }

        // If every entry was dropped there is nothing to pick, so it refreshes as with an empty
        // list.
        if (names.isEmpty()) {
            presenter.refresh();
            return;
        }

        // 利用相对变量实现匿名类访问
        final Pair<Integer, Void> selected = new Pair<>();
        // Starts at 0 to match the preselected first row, so OK without touching the list saves
        // the first server.
        selected.first = 0;
        // Not cancelable, so the only way out is OK, which saves a server before refreshing.
        AlertDialog diaolog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.pick_up_server)
                .setSingleChoiceItems(names.toArray(new String[0]), 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected.first = which;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = names.get(selected.first);
                        String url = urls.get(selected.first);
                        saveServer(name, url);
                        presenter.refresh();
                        dialog.dismiss();
                    }
                })
                .create();
        diaolog.show();
    }

    private void initWelcome() {
        readIntentExtras();

        presenter = new ConfigurationPresenter(this);
        // A launch with the AUTO extra is dropped unless the isSystemAutoSetChecked setting is on.
        // finish only marks the activity, and onCreate checks isFinishing afterwards.
        if (getIntent().getBooleanExtra("AUTO", false)
                && !ManagerHolder.requireInstance().getSettings().getBoolean("isSystemAutoSetChecked", false)) {
            Logger.debug(TAG, " not system auto");
            finish();
        }
        // Only logs; the same distribution value 1 picks the wired branch in checkNetwork.
        if (ManagerHolder.requireInstance().getApplicationManager().getConfig().getDeviceDistribution() == 1) {
            Logger.info(TAG, "The device is handheld device!");
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // 登录账号
        String account = intent.getStringExtra("account");
        // IP地址
        String ip = intent.getStringExtra("ip");

        // 网络登录参数
        String area = intent.getStringExtra("region");
        String domainName = intent.getStringExtra("serviceType");
        String region = intent.getStringExtra("provinceCode");
        String city = intent.getStringExtra("cityCode");
        String cityName = intent.getStringExtra("cityName");
        String bandwidth = intent.getStringExtra("bandWidth");
        // The bandwidth may arrive as bandWidth or as bandwidth; the second key is read only when
        // the first is empty.
        if(TextUtils.isEmpty(bandwidth)) {
            bandwidth = intent.getStringExtra("bandwidth");
        }

        ServerSessionService service = ManagerHolder.requireInstance().getServerSession();

        // 附加参数
        JSONObject extra = (JSONObject) service.getConfig("runtime_config_aaa_info", null);
        // An existing runtime config object is reused as is. Only a new one is stored with
        // setConfig, and it gets persist=true only when a bandwidth was passed.
        if (extra == null) {
            extra = new JSONObject();
            boolean persist = allNonEmpty(bandwidth);
            if (persist) {
                JsonUtils.putValue(extra, "persist", true);
            }
            service.setConfig("runtime_config_aaa_info", extra);
        }

        // 信息固化到缓存
        putIfNotEmpty(extra, "account", TextUtils.isEmpty(account) ? "" : account);
        // Missing or empty extras become empty strings, which putIfNotEmpty skips, so a value
        // already in a reused object is never replaced by a blank.
        putIfNotEmpty(extra, "ip", TextUtils.isEmpty(ip) ? "" : ip);
        putIfNotEmpty(extra, "bandWidth", TextUtils.isEmpty(bandwidth) ? "" : bandwidth);

        putIfNotEmpty(extra, "region", TextUtils.isEmpty(area) ? "" : area);
        putIfNotEmpty(extra, "serviceType", TextUtils.isEmpty(domainName) ? "" : domainName);
        putIfNotEmpty(extra, "provinceCode", TextUtils.isEmpty(region) ? "" : region);
        putIfNotEmpty(extra, "cityCode", TextUtils.isEmpty(city) ? "" : city);
        putIfNotEmpty(extra, "cityName", !TextUtils.isEmpty(cityName) ? cityName : "");

        // bandwidth_bits is the bandwidth run through CommonUtils2.parseBitrate, or null when none
        // was passed.
        JsonUtils.putValue(extra, "bandwidth_bits", TextUtils.isEmpty(bandwidth) ? null : Long.valueOf(CommonUtils2.parseBitrate(bandwidth)));
    }

    /**
     * Returns false for a null array or for any null or empty element. With no arguments the loop
     * never runs and it returns true.
     */
    private boolean allNonEmpty(String... params) {
        if (null == params) {
            return false;
        }

        for (String param : params) {
            if (TextUtils.isEmpty(param)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing when the target is null or the key or value is null or empty.
     */
    private void putIfNotEmpty(JSONObject target, String key, String value) {
        if(target == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        JsonUtils.putValue(target, key, value);
    }

    private void initViews() {
        splashView = findViewById(R.id.splash_bg);
        statusText = (TextView) findViewById(R.id.status);
        statusText.setText(R.string.initialize_network);
        TaskBarNotification.showNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after the settings screen opened from the network dialog, to continue with
        // server selection.
        if(returnFromSettings) {
            selectServer();
            returnFromSettings = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown dialog if showNoWiredCardDialog created one.
        if(networkDialog != null) {
            networkDialog.cancel();
        }
    }

    @Override
    public void onConfirm() {
        // Opens the main screen with auto-connect on; onCancel below opens it with auto-connect
        // off.
        launchMain(true);
    }

    @Override
    public void onCancel() {
        launchMain(false);
    }

    @Override
    public void onInput(String status) {
        statusText.setText(status);
    }

    // 检测网络,若无网络进行弹框
    private boolean checkNetwork() {
        // 检测网络
        if (ManagerHolder.requireInstance().getApplicationManager().getConfig().getDeviceDistribution() != 1) {
            // Any distribution value other than 1 only checks whether the network is available;
            // value 1 takes the wired branch below.
            boolean networkAvailable = ManagerHolder.requireInstance().isNetworkAvailable();
            if (!networkAvailable) {
                // Shows the network settings dialog.
                onStatus(REQUEST_CODE_WIFI_SETTING, null);

                return true;
            }
        } else {
            // 是否开启流量
            if (SystemManager.getInstance().isMobileDataEnabled(this)) {
                // In the wired branch, mobile data is turned off whenever it is on.
                SystemManager.getInstance().setMobileDataEnabled(this, false);
            }

            // 是否有网卡
            if (isWiredCardPresent()) {

                // 有网卡时关闭Wifi
                if (SystemManager.getInstance().isWifiConnected()) {
                    SystemManager.getInstance().disableWifi();
                }

                // A card without an address can't reach the server either: the same dialog, which
                // then goes on to selectServer.
                if (!hasWifiName()) {
                    onStatus(REQUEST_CODE_WIRED_SETTING, null);
                    return true;
                }
            } else {
                // 无网卡, 当前网络无网
                onStatus(REQUEST_CODE_WIRED_SETTING, null);
                return true;
            }
        }

        // Reached only when no dialog was needed, so onCreate calls selectServer itself.
        return false;
    }

    private boolean isWiredCardPresent() {
        return SystemManager.isNCardUp();
    }

    private boolean hasWifiName() {
        // true only when the wired card is up and reports a non-empty preferred IP.
        return isWiredCardPresent() ? !TextUtils.isEmpty(SystemManager.getInstance().getPreferredIp()) : false;
    }

    /**
     * Shown for a missing card or a card without an address. Either the countdown finishing or the
     * OK button continues with selectServer.
     */
    private void showNoWiredCardDialog() {
        networkDialog = new CountdownDialog(this);
        networkDialog.setCountdown(getString(R.string.no_wired_network_card), 6);
        networkDialog.setFinishListener(new CountdownDialog.CountdownFinishListener() {
            @Override
            public void onFinished() {
                selectServer();
            }
        });
        networkDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                networkDialog.cancel();
                selectServer();
            }
        });
        networkDialog.show();
    }

    @Override
    public void onStatus(int event, String missId) {
        // missId is not read, and any event other than the two request codes does nothing.
        switch (event) {
            case REQUEST_CODE_WIFI_SETTING:
                showNetworkSettingsDialog();
                break;
            case REQUEST_CODE_WIRED_SETTING:
                showNoWiredCardDialog();
                break;
        }
    }

    private void showNetworkSettingsDialog() {
        if (isFinishing()) return;
        // The two rows map by position to STATUS_WIFI_SETTING and STATUS_WIRED_SETTING.
        final String[] settingText = new String[] { getString(R.string.wifi_setting), getString(R.string.wirless_setting) };
        new AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.start_network_service_tip)
            .setSingleChoiceItems(settingText, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (0 == which) {
                        selectedNetworkAction = STATUS_WIFI_SETTING;
                    } else if (1 == which) {
                        selectedNetworkAction = STATUS_WIRED_SETTING;
                    }
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set before launching, so onResume runs selectServer when the user comes
                    // back.
                    returnFromSettings = true;
                    Intent intent = null;
                    if (selectedNetworkAction == STATUS_WIFI_SETTING) {
                        intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    } else if (STATUS_WIRED_SETTING == selectedNetworkAction) {
                        intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    }
                    if (intent != null) {
                        // The settings screen is started from the application context, which needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MobileIQApplication.getInstance().startActivity(intent);
                    }
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                // Cancel skips settings: it selects a server, whose result opens the main screen
                // (with auto-connect off when the config cannot be loaded).
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    selectServer();
                }
            })
            .create().show();
    }

    private void launchMain(boolean enableAutoConnect) {
        // 跳转主页
        Intent intent = new Intent();
        // Tells the main screen whether to connect automatically.
        intent.putExtra("connect_enable", enableAutoConnect);

        String main = ManagerHolder.requireInstance().getApplicationManager().getConfig().getDefaultActivity();
        // An empty configured name falls back to MainGridActivity; otherwise the name is used as a
        // class in this app's package.
        if (!main.equals("")) {
            main = ManagerHolder.requireInstance().getApplicationManager().getConfig().getDefaultActivity();
            intent.setClassName(getPackageName(), main);
        } else {
            intent.setClass(MobileIQApplication.getInstance(), MainGridActivity.class);
        }
        // Needed because the launch goes through the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MobileIQApplication.getInstance().startActivity(intent);
        // The welcome screen closes once the main screen is launched.
        finish();
    }

    @Override
    public void onReset() {
        // A reset shows the same network settings dialog as a missing network.
        onStatus(REQUEST_CODE_WIFI_SETTING, null);
    }

    /**
     * The remaining InputView callbacks are not used here: they do nothing, and onAction returns
     * null.
     */
    @Override
    public void onResult(ModelListener.ResultCallback callback, int what, Bundle param) {

    }

    @Override
    public Object onAction(int what, Bundle param) {
        return null;
    }

    @Override
    public void onEvent(Bundle data) {

    }

    @Override
    public void showToast(String msg) {

    }
}
