/*
 * Singleton facade over ONU operations. Most query and configuration calls forward to the vendor
 * service from DriverFactory.getService(), while upgrade, shutdown and destroy go to OnuManager2.
 * As a registered OnuManager2 callback, it relays events to an optional state listener.
 * startRegister pushes the config and the loid/account pair to the service, then starts a watcher
 * thread that polls registration progress, reports it to the zero-config listener, configures the
 * network card on success and stops. A read-write lock lets startRegister swap that listener while
 * the watcher is calling it.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.BeanOnuWanInstance;
import com.ralvivan.support.onu.bean.OnuConfig;
import com.ralvivan.support.onu.bean.UpgradeConfig;
import com.ralvivan.support.openapi.StOnuInspect;
import com.ralvivan.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * ONU基本配置及状态操作APIs;
 */
public final class OnuManager implements OnuEventListener {

	// 单例模式
	private static OnuManager instance = null;

	private volatile boolean started = false;

	private OnuConfig config = null;

	/**
	 * ONU 状态监听
	 */
	private StOnuInspect.OnuStateListener stateListener = null;

	/**
	 * 零配置快速注册监听
	 */
	private StOnuInspect.ZeroConfigStateListener zeroConfigListener = null;

	/**
	 * 快速注册 线程
	 */
	private RegisterWatcher registerThread = null;

	/**
	 * Non-fair lock for zeroConfigListener. startRegister replaces the listener under the write
	 * lock, and the watcher thread calls it under the read lock, so a call never overlaps a swap.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock(false);


	private static String dataPath;

	private String sessionKey = null;
	
	private String sessionTag = null;

	private String sessionId = null;

	static {
		// Set once at class load. If no Platform is detected yet, the /data/widevine/ path is
		// used; the constructor recomputes the path when an instance is built.
		if (Platform.getInstance() != null && (Platform.getInstance().getModel() == Platform.ProductModel.ST327|| Platform.getInstance().getModel() == Platform.ProductModel.ST327A)) {
			dataPath = "/data2/onu_sys/";
		}else {
			dataPath = "/data/widevine/";
		}
	}

	private OnuManager() {
		// Registering as a callback lets onStateChanged forward OnuManager2 events to the state listener.
		OnuManager2.getInstance().addCallback(this);
		// This exception propagates out of getInstance and leaves instance null, so the next
		// getInstance call tries again.
		if (Platform.getInstance() == null) {
			throw new RuntimeException("无法检测到当前运行的产品型号，请联系公司更新SDK");
		}

		if (Platform.getInstance().getModel() == Platform.ProductModel.ST327|| Platform.getInstance().getModel() == Platform.ProductModel.ST327A) {
			dataPath = "/data2/onu_sys/";
		}else {
			dataPath = "/data/widevine/";
		}
	}

	/**
	 * 获取收光值；
	 * 
	 * @return 返回收光值;
	 * @throws Exception
	 *             可能产生无法连接ONT、超时等异常
	 */
	public String getRxPower() throws Exception {
		// Each getter here calls DriverFactory.getService(), which returns null for a vendor it
		// does not handle, and the call then throws NullPointerException. Map-backed getters such
		// as this one cast the entry to String.
		return (String) DriverFactory.getService().getParams()
				.get("key_param_rx_power");
	}

	/**
	 * 判断ONT是否注册激活；
	 * 
	 * @return true — 已注册；false — 未注册;
	 * @throws Exception
	 *             可能产生无法连接ONT、超时等异常
	 */
	public boolean isOnline() throws Exception {
		return DriverFactory.getService().isEnabled();
	}

	/**
	 * 配置ONU动态IP；
	 * 
	 * @param name
	 *            配置结果名；
	 * @param eponLoid
	 *            设备LOID
	 * @param password
	 *            一般对应与密码；
	 * @return true-操作成功;
	 * @throws Exception
	 */
	public boolean configure(String name, String eponLoid, String password)
			throws Exception {
		return DriverFactory.getService().setWanConfig(name, eponLoid, password);
	}

	/**
	 * 获得设备型号名称
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getModelName() throws Exception {
		return DriverFactory.getService().getVersion();
	}

	/**
	 * 获得设备版本号;
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getFirmwareVersion() throws Exception {
		return DriverFactory.getService().getVersion();
	}

	public OnuEnums.GponRegState getOnuStatus() throws Exception {
		return DriverFactory.getService().getRegState();
	}

	public OnuEnums.DeviceInfo getAlarmInfo() throws Exception {
		return DriverFactory.getService().getDeviceInfo();
	}

	public OnuEnums.WanState getOpticalInfo() throws Exception {
		return DriverFactory.getService().getWanState();
	}

	public boolean bindOnu(String eponLoid, String password) throws Exception {
		return DriverFactory.getService().setLoidPassword(eponLoid, password);
	}

	public String getEponLoid() throws Exception {
		return (String) DriverFactory.getService().getOptions()
				.get("key_param_epon_loid");
	}

	public boolean registerOnu(String checkCode) throws Exception {
		return DriverFactory.getService().setLoid(checkCode);
	}

	public String getEponMac() throws Exception {
		return (String) DriverFactory.getService().getInfo()
				.get("key_param_epon_mac");
	}

	/**
	 * 获取单例对象
	 * 
	 * @return
	 */
	public static synchronized OnuManager getInstance() {
		// Synchronized so that concurrent first calls create only one instance.
		if (instance == null) {
			instance = new OnuManager();
		}
		return instance;
	}

	/**
	 * 设置监听器
	 * 
	 * @param listener
	 */
	public void setOnuStateListener(StOnuInspect.OnuStateListener listener) {
		this.stateListener = listener;
	}

	@Override
	public void onStateChanged(OnuEventListener.OnuEvent event, Object info) {
		// Nothing is relayed until setOnuStateListener is called. The info object is cast per
		// event: Integer when initializing, an error code on failure, PppoeStateInfo for PPPoE
		// changes. Any other event is ignored.
		if (stateListener == null)
			return;
		switch (event) {
		case ONU_INITIALIZING:
			stateListener.onInitializing((Integer) info);
			break;
		case ONU_INIT_SUC:
			stateListener.onInitSuccess();
			break;
		case ONU_DESTROY:
			stateListener.onDestroy();
			break;
		case ONU_INIT_FAILED:
			stateListener.onInitFailed((StOnuInspect.ONU_ERROR_NUM) info);
			break;
		case ONU_PPPOE_STATE:
			OnuBeans.PppoeStateInfo state = (OnuBeans.PppoeStateInfo) info;
			stateListener.onPPPoEStateChanged(state);
			break;
		default:
			break;
		}
	}

	public void startUpgrade(Platform.PonMode mode, OnuConfig config, boolean isUpdate,
			boolean isStatic) {
		// Uses a timeout of 120 and a retry count of -1. dataPath serves as the TFTP directory,
		// and dataPath + "upgrade.bin" is the firmware file, for example
		// /data2/onu_sys/upgrade.bin on ST327. The static fields are filled only when isStatic is
		// true, with the same values isNetworkCardConfigured applies; otherwise they are null.
		UpgradeConfig upgrade = new UpgradeConfig();
		upgrade.config = config;
		upgrade.timeout = 120;
		upgrade.tftpPath = dataPath;
		upgrade.firmwarePath = dataPath + "upgrade.bin";
		upgrade.retryCount = -1;
		upgrade.update = isUpdate;
		upgrade.staticIp = isStatic;
		upgrade.ponMode = mode;
		if (isStatic) {
			upgrade.ip = "192.168.2.1";
			upgrade.gateway = "192.168.2.1";
			upgrade.dns1 = "114.114.114.114";
		} else {
			upgrade.ip = null;
			upgrade.gateway = null;
			upgrade.dns1 = null;
		}
		OnuManager2.getInstance().startInit(upgrade);
	}

	/**
	 * 中断ONU注册;
	 */
	public boolean stopNetwork() {
		// Same as shutdown(false): tasks and the watcher stop, and OnuManager2 is destroyed rather
		// than disconnected.
		return shutdown(false);
	}

	/**
	 * 释放所有资源，清除所有配置;
	 */
	public void destroy() {
		// A failure while clearing service state is only printed, so the disconnect below still
		// runs.
		try {
			DriverFactory.getService().clearState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		OnuManager2.getInstance().disconnect();
	}

	/**
	 * 关闭ONU；
	 * 
	 * @param clearAll
	 *            true-清除所有配置； false-不清除已知配置；
	 * @return 关闭结果；
	 */
	public boolean shutdown(boolean clearAll) {
		// Tasks and the register watcher are stopped first. Then clearAll=true disconnects
		// OnuManager2 and false destroys it. The method always returns true.
		OnuManager2.getInstance().stopTasks();
		stopRegisterWatch();

		if (!clearAll) {
			OnuManager2.getInstance().destroy();
		} else {
			OnuManager2.getInstance().disconnect();
		}

		return true;
	}

	@Override
	@Deprecated
	public void onBatchDone(HashMap<String, Object> batchParams) {

	}

	public BeanOnuWanInstance getWanInstance() throws Exception {
		return DriverFactory.getService()
				.findPppoeInstance();
	}

	public StOnuInspect.PPPoEState getPppoeState() throws Exception {
		// No instance gives NO_CONNECTION. The status is compared ignoring case: "connected" gives
		// CONNECTED, "Connecting" gives CONNECTING, and anything else, including a null status,
		// gives DISCONNECTED.
		BeanOnuWanInstance instance = getWanInstance();
		if (instance == null)
			return StOnuInspect.PPPoEState.NO_CONNECTION;
		String status = instance.getConnectionStatus();
		if ("Connecting".equalsIgnoreCase(status)) {
			return StOnuInspect.PPPoEState.CONNECTING;
		} else if ("Connected".equalsIgnoreCase(status)) {
			return StOnuInspect.PPPoEState.CONNECTED;
		} else {
			return StOnuInspect.PPPoEState.DISCONNECTED;
		}
	}

	public OnuEnums.State getOnuInfo() throws Exception {
		return DriverFactory.getService().getState();
	}

	public void setOnuInfo(OnuEnums.State info) throws Exception {
		DriverFactory.getService().checkState(info);
	}

	public boolean saveWan(BeanOnuWanInstance wan) throws Exception {
		return DriverFactory.getService().applyPppoeInstance(wan);
	}

	public boolean saveWanList(ArrayList<BeanOnuWanInstance> wanList)
			throws Exception {
		return DriverFactory.getService().applyWanInstances(wanList);
	}

	public boolean isRegisterReady() throws Exception {
		return DriverFactory.getService().isReady();
	}

	/**
	 * 使用快初始化功能，一步完成ONU信息配置及ONU注册； 该接口是异步执行，可通过监听器获得相应的状态信息；
	 * 
	 * @param config
	 *            配置信息
	 * @param callback
	 *            执行状态监听器
	 * @return 执行结果，true-提交成功
	 */
	public boolean startRegister(OnuConfig config,
			StOnuInspect.ZeroConfigStateListener callback) {
		this.config = config;
		this.started = true;

		// A watcher that is already running sees either the old listener or the new one, never a
		// half-finished swap.
		lock.writeLock().lock();
		this.zeroConfigListener = callback;
		lock.writeLock().unlock();

		// 停止已经在进行的相关业务
		OnuManager2.getInstance().stopTasks();

		// The assert only fires when assertions are enabled. Otherwise a null config fails by
		// config.loid at the latest; like any exception here, it returns false without notifying
		// the listener.
		try {
			assert (config != null);
			BaseOnuCommand command = DriverFactory.getService();
			command.applyConfig(config);
			command.isReady();
			boolean ok = command.setPair(config.loid, config.account);
			if (ok) {
				// Any previous watcher is told to stop before a fresh one starts for this pairing.
				stopRegisterWatch();
				startRegisterWatch();
			}
			return ok;
		} catch (Exception e) {
			return false;
		}
	}

	private void startRegisterWatch() {
		// A watcher is started only while the field is empty; stopRegisterWatch clears it.
		if (registerThread == null) {
			registerThread = new RegisterWatcher();
			registerThread.start();
		}
	}

	/**
	 * 注册状态监控线程
	 */
	private class RegisterWatcher extends Thread {
		public boolean running = true;
		@Override
		public void run() {
			// Polls every five seconds until SUCCESS, an interrupt, or running=false. A failed
			// status read or a missing progress entry throws; the exception is printed and polling
			// continues. On SUCCESS, the network card is configured, the listener gets the result,
			// and the loop ends.
			BaseOnuCommand command = DriverFactory.getService();
			while (running) {
				OnuBeans.RegisterProgress result;
				try {
					Map<String, Object> onuStatus = command.getStatus();
					result = (OnuBeans.RegisterProgress) onuStatus
							.get("key_param_onu_registe_progress");
					OnuBeans.RegisterState progress =result.getState();
					// 成功的时候，进行网卡配置；
					if (progress == OnuBeans.RegisterState.SUCCESS) {
						boolean ok = isNetworkCardConfigured();
						Logger.info(OnuManager.class.getName(), "配置网卡-->"
								+ (ok ? "成功" : "失败"));
					}

					lock.readLock().lock();
					try {
					// 注册状态回调
					if (zeroConfigListener != null) {

						zeroConfigListener.onStateChanged(result);
					}
					} finally {
						lock.readLock().unlock();
					}
					if (progress == OnuBeans.RegisterState.SUCCESS) {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/**
	 * 关闭注册状态监视线程；
	 */
	public void stopRegisterWatch() {
		// Clearing running and interrupting end the loop whether the thread is sleeping or
		// mid-poll. Nulling the field lets startRegisterWatch build a new thread.
		if (registerThread != null) {
			registerThread.running = false;
			registerThread.interrupt();
			registerThread = null;
		}
	}

	/**
	 * Applies the fixed address and DNS rather than only checking them. &= still runs setDns when
	 * setAddress fails, and the result is true only if both succeed.
	 */
	public boolean isNetworkCardConfigured() {
		String[] screenIps = new String[] { "192.168.2.1" };
		String primaryDns = "114.114.114.114";
		boolean ok = NetConfigurator.setAddress(screenIps[0]);
		ok &= NetConfigurator.setDns(screenIps[0], primaryDns);
		return ok;
	}
}
