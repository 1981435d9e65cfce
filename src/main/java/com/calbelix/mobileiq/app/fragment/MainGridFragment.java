/*
 * Builds a home screen whose module grid, account bar and local-status panels are filled from
 * three sources. At view creation, enabled modules from the application config are sorted by order
 * and bound to a grid; tapping one launches the activity class it names. A PollingPresenter
 * created with this fragment as its view sends Bundles to onEvent, whose boolean flags choose
 * which status panels to refresh; traffic speeds also go into a CurveView. A non-exported
 * broadcast receiver, registered per view, adds or removes a Settings entry in the modules list
 * given to the adapter, then tells the adapter to redraw.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.adapter.ModuleAdapter;
import com.calbelix.mobileiq.app.contract2.ViewWithCallback;
import com.calbelix.mobileiq.app.custom.CurveView;
import com.calbelix.mobileiq.app.presenter.PollingPresenter;
import com.calbelix.mobileiq.app.view.ScanView;
import com.calbelix.mobileiq.appconfig.Module;
import com.calbelix.mobileiq.d.api.ServerSessionService;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;
import com.calbelix.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Home screen with three parts: the account (AAA) bar, live local stats with a traffic curve, and
 * a grid of enabled modules. Polling results reach it through onEvent.
 */
public class MainGridFragment extends Fragment implements ScanView {

	private static final String TAG = "MainGridFragment";

	protected View rootView;

    /**
     * 您的：账号 带宽 服务类型 和 地址
     */
    private TableLayout accountInfoBar;
    private TextView accountText = null;
    private TextView bandWidthText = null;
    private TextView serviceTypeText = null;
    private TextView addressText = null;

    /**
     * Copies of the AAA fields from the last loadAccountInfo call; each is an empty string when
     * its key is missing from the session's JSON.
     */
    private String account;
    private String bandWidth;
    private String serviceType;
    private String region;

    /**
     * 本机：网络类型 信号强度 CPU 内存 下载速度 上传速度 总流量 信号强度 以及 流量曲线
     */
    private TextView networkTypeText;
    private ImageView signalImage;
    private TextView networkSignalText;

    private TextView cpuText;
    private TextView memoryText;
    private TextView downloadText;
    private TextView uploadText;
    private TextView totalTrafficText;

    private LinearLayout trafficCurveContainer;
    private CurveView trafficCurve;

    /**
     * 模组
     */
    private GridView moduleGrid;
    /**
     * Enabled modules sorted by ascending order; a grid position is used directly as an index into
     * this list, and the settings receiver adds and removes entries from it.
     */
    private List<Module> modules;
    private ModuleAdapter moduleAdapter;

    private ViewWithCallback presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData must run before initViews, because initModuleGrid hands the grid the
        // moduleAdapter that initData creates; reversing them would bind a null adapter.
        rootView = inflater.inflate(R.layout.new_main_grid_layout, container, false);
        initData();
        initViews();
        return rootView;
    }

    protected void initViews() {
        accountInfoBar = rootView.findViewById(R.id.band_account_info_bar);
        accountText = rootView.findViewById(R.id.user_account);
        bandWidthText = rootView.findViewById(R.id.band_width);
        serviceTypeText = rootView.findViewById(R.id.service_type);
        addressText =  rootView.findViewById(R.id.user_address);

        //获取组建
        networkTypeText = rootView.findViewById(R.id.networktype);
        networkSignalText = rootView.findViewById(R.id.networksignal);
        cpuText = rootView.findViewById(R.id.cpu_local);
        memoryText = rootView.findViewById(R.id.memory_local);
        uploadText = rootView.findViewById(R.id.upload_local);
        downloadText = rootView.findViewById(R.id.download_loacl);
        totalTrafficText = rootView.findViewById(R.id.total_loacl);
        signalImage = rootView.findViewById(R.id.img_networksignal);

        moduleGrid = rootView.findViewById(R.id.module_grid);

        //网络流量
        trafficCurveContainer = rootView.findViewById(R.id.traffic_curve);
        trafficCurve = new CurveView(getActivity());
        // The traffic_curve container's layout tag must hold an integer string, since parseInt
        // throws on anything else.
        trafficCurve.setLayout(new String[]{"0", "1KB/s", "2KB/s", "4KB/s"}, SystemManager.getInstance().getScreenSizes(getActivity())[2], Integer.parseInt(trafficCurveContainer.getTag().toString()));
        trafficCurveContainer.addView(trafficCurve);

        //模组添加
        initModuleGrid();

        // 根据服务器类型决定是否显示 AAA 信息
        if (ManagerHolder.requireInstance().isBaseServer()) {
            loadAccountInfo();
        } else {
            accountInfoBar.setVisibility(View.GONE);
        }
    }

    /**
     * Toast requests from the presenter are ignored by this view.
     */
    @Override
    public void showToast(String name) {

    }

    /**
     * The intent is not read; this repeats the onResume check so callers can refresh the account
     * bar on demand.
     */
    public void refreshAccount(Intent intent) {
        if (ManagerHolder.requireInstance().isBaseServer()) {
            loadAccountInfo();
        } else {
            accountInfoBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (ManagerHolder.requireInstance().isBaseServer()) {
            loadAccountInfo();
        } else {
            accountInfoBar.setVisibility(View.GONE);
        }
    }

	private void initData() {
		presenter = new PollingPresenter(this);

        modules = new ArrayList<>();
        // Disabled modules are dropped here, so they never reach the grid or the click handler.
        Collection<Module> modulesRaw = ManagerHolder.requireInstance().getApplicationManager().getConfig().getModules();

        for (Module module : modulesRaw) {
            if (module.isEnable()) {
                modules.add(module);
            }
        }

        // Sorts ascending by getOrder: for orders 3 and 1, 3 - 1 = 2 > 0, so the order-1 module
        // comes first. Collections.sort is stable, so equal orders keep the config's iteration
        // order.
        Collections.sort(modules, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareOrder((Module) lhs, (Module) rhs);
            }

            public int compareOrder(Module lhs, Module rhs) {
                return lhs.getOrder() - rhs.getOrder();
            }
        });

        moduleAdapter = new ModuleAdapter(getActivity(), modules);
	}

    private void loadAccountInfo() {
        ServerSessionService session = ManagerHolder.requireInstance().getServerSession();
        // When the session has no AAA object yet, an empty one is stored under the key so later
        // reads find it. Missing fields then become empty strings, and the bar is still shown,
        // with blank text.
        JSONObject aaaInfo = (JSONObject) session.getConfig("runtime_config_aaa_info", null);
        if (aaaInfo == null) {
            aaaInfo = new JSONObject();
            session.setConfig("runtime_config_aaa_info", aaaInfo);
        }
        account = aaaInfo.optString("account", "");
        bandWidth = aaaInfo.optString("bandWidth", "");
        region = aaaInfo.optString("region", "");
        serviceType = aaaInfo.optString("serviceType", "");

        accountInfoBar.setVisibility(View.VISIBLE);
        accountText.setText(account);
        bandWidthText.setText(bandWidth);
        serviceTypeText.setText(serviceType);
        addressText.setText(region);
    }


    private void initModuleGrid() {
        moduleGrid.setAdapter(moduleAdapter);
        moduleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Position i indexes modules directly, so the adapter must list modules in the
                    // same order.
                    Module module = modules.get(i);
                    String clazz = module.getActivity();
                    // Modules that name no activity class ignore taps.
                    if (TextUtils.isEmpty(clazz)) {
                        return;
                    }
                    // The class is loaded by name; a missing class throws ClassNotFoundException,
                    // which the catch below only prints.
                    Class target = Class.forName(clazz);
                    Intent intent = new Intent(getActivity(), target);
                    intent.putExtra("module", module);
                    // Connection state is read at tap time and passed to the launched activity as
                    // a fixed value.
                    boolean connected = ManagerHolder.requireInstance().isConnected();
                    intent.putExtra("connect_enable", connected);
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

	/**
	 * Maps a signal level to one of five icons by threshold: 5 gives networksignal4, 2 gives
	 * networksignal2, and 0 or any negative value gives networksignal0.
	 */
	private int getSignalIcon(int signal) {
        int id = R.drawable.networksignal0;

		if (signal >= 4) {
			id = R.drawable.networksignal4;
		} else if (signal >= 3) {
			id = R.drawable.networksignal3;
		} else if (signal >= 2) {
			id = R.drawable.networksignal2;
		} else if (signal >= 1) {
			id = R.drawable.networksignal1;
		} else {
			id = R.drawable.networksignal0;
		}

		return id;
	}

    @Override
    public void onEvent(Bundle bundle) {
        // The three flags are checked independently, so one Bundle can refresh several panels; a
        // null Bundle is ignored.
        if (bundle == null) return;
        if (bundle.getBoolean("key_update_net_info", false)) {
            updateNetInfo(bundle);
        }
        if (bundle.getBoolean("key_update_system_info", false)) {
            updateSystemInfo(bundle);
        }
        if (bundle.getBoolean("key_update_traffic_info", false)) {
            updateTrafficInfo(bundle);
        }
    }

    //网络信息包括 网络类型 信号名称 和 信号强度
    private void updateNetInfo(Bundle data) {
        // Missing keys show the empty-signal icon and "-" for both texts.
        int level = data.getInt("key_signal_level", 0);
        String signalName = data.getString("key_signal_name", "-");
        String netType = data.getString("key_net_type", "-");
        signalImage.setImageResource(getSignalIcon(level));
        networkTypeText.setText(netType);
        networkSignalText.setText(signalName);
    }


    // 系统信息 包括 内存和CPU使用状况
    private void updateSystemInfo(Bundle data) {
        String usedMemory = data.getString("key_memory_usage", "-");
        String usedCPU = data.getString("key_cpu_usage", "-");
        memoryText.setText(usedMemory);
        cpuText.setText(usedCPU);
    }

    private void updateTrafficInfo(Bundle data) {
        // The rx/tx strings are display text shown as they are; the long values below are the raw
        // speeds that feed the curve. A missing key adds a zero sample.
        String strRx = data.getString("key_str_rx", "-");
        String strTx = data.getString("key_str_tx", "-");


        String strTotal = data.getString("key_total_bytes", "-");

        long rxSpeed = data.getLong("key_rx", 0);
        long txSpeed = data.getLong("key_tx", 0);

        downloadText.setText(strRx);
        uploadText.setText(strTx);
        totalTrafficText.setText(strTotal);
        trafficCurve.addSample(rxSpeed, txSpeed);
    }

    /**
     * Null until the first registration; onViewCreated treats a non-null value as a receiver left
     * over from an earlier view.
     */
    private BroadcastReceiver settingsReceiver;

    private void registerSettingsReceiver() {
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.calbelix.mobileiq.app.hide.ACTION_OPEN_SETTINGS".equals(intent.getAction())) {
                    boolean openSettings = intent.getBooleanExtra("open", false);
                    // When "open" is false or missing, the Settings entry is removed.
                    if (!openSettings) {
                        for (Iterator<Module> iter = modules.iterator(); iter.hasNext();) {
                            Module mod = iter.next();
                            // Only the first module named "Setting" is checked. It is removed only
                            // if its debugMode param is true, so a config-defined Setting without
                            // that param stays.
                            if ("Setting".equals(mod.getName())) {
                                boolean isDebugMode = mod.getParamOrDefault("debugMode", false);
                                if (isDebugMode) {
                                    // Removal goes through the iterator, because removing from the
                                    // list while iterating it would throw
                                    // ConcurrentModificationException.
                                    iter.remove();
                                }
                                //不论如何 都不必再查找
                                break;
                            }
                        }

                        moduleAdapter.notifyDataSetChanged();
                    } else {
                        // 已经在桌面上
                        for (Module module : modules) {
                            // Any module named "Setting", including one from the config, blocks
                            // adding a second.
                            if ("Setting".equals(module.getName())) {
                                Logger.debug("Settings module exists, ignore");
                                return;
                            }
                        }

                        Map<String, Object> params = new HashMap<>();
                        params.put("debugMode", true);
                        // The added entry has order 100 and is appended without re-sorting, so it
                        // appears last whatever the other orders are. Its debugMode param of true
                        // is what lets the close branch remove it.
                        Module settingMod = new Module(100, "settings_icon",
                                "Setting", "Settings", true,
                                "com.calbelix.mobileiq.app.activity.SettingActivity",
                                params);
                        modules.add(settingMod);

                        moduleAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.calbelix.mobileiq.app.hide.ACTION_OPEN_SETTINGS");

        Activity activity = getActivity();
        // With no attached activity, the new receiver stays in the field but is never registered.
        if (activity == null) {
            return;
        }
        // Not exported, so only broadcasts sent from within this app arrive. (androidx core 1.6,
        // the one Debian's aapt can take, has no ContextCompat.registerReceiver with flags.)
        activity.registerReceiver(settingsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterSettingsReceiver() {
        // Needs an attached activity and a receiver currently registered with it;
        // unregisterReceiver throws IllegalArgumentException for a receiver it does not hold.
        getActivity().unregisterReceiver(settingsReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here, replacing any receiver from an earlier view, and unregistered in onDestroy.
        if (settingsReceiver != null) {
            unregisterSettingsReceiver();
        }
        registerSettingsReceiver();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the superclass tears the fragment down, while
        // getActivity can still return the host.
        unregisterSettingsReceiver();
        super.onDestroy();
    }

    @Override
    public Object onAction(int requestId, Bundle params) {
        return null;
    }

    @Override
    public void onResult(ModelListener.ResultCallback callback, int requestId, Bundle params) {

    }

    @Override
    public void onStatus(int requestId, String action) {
    }
}
