/*
 * Brings an ONU up, keeps its connection alive and tears it down, fanning every event out to the
 * registered listeners. startInit runs an AsyncTask that powers the ONU, configures the network
 * card, optionally starts a TFTP server and logs in through OnuLoginManager. On success it starts
 * the keep-alive and status-poll threads and reports its result through onStateChanged.
 * OnuLoginManager stores the command session in commandSession, which sendCommands and the
 * keep-alive task use. The task's cancel checks, destroy, startInit, stopTasks and disconnect all
 * lock the manager, so a cancel from destroy is seen either before the task stores its session or
 * after it, when destroy tears that session down.
 */
package com.ralvivan;

import android.os.AsyncTask;

import com.ralvivan.support.onu.bean.BeanOnuInfo;
import com.ralvivan.support.openapi.StNetMnger;
import com.ralvivan.support.openapi.StOnuInspect;
import com.ralvivan.support.util.Logger;
import com.ralvivan.support.util.ShellExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * ONU管理类
 *
 * 包含ONU初始化，断开，批量命令执行等操作
 */
public final class OnuManager2 implements OnuEventListener {
    private static final String logTag = OnuManager2.class.getSimpleName();

    private static OnuManager2 instance = null;

    /**
     * Plain list without removal; a listener added twice is called twice for each event.
     */
    private ArrayList<OnuEventListener> callbacks = new ArrayList<OnuEventListener>();

    private TelnetSession connector = null;
    private OnuLoginManager loginHandler;
    /**
     * Package-private so the vendor login routines in OnuLoginManager can replace it after each
     * successful login.
     */
    OnuCommandSession commandSession = null;
    private OnuInitTask initTask = null;
    private StatusPollTask statusPollTask = null;
    private MonitorTask monitorTask = null;
    private AlarmTask alarmTask = null;
    private KeepAliveTask keepAliveTask = null;
    private OnuState onuState;
    private OnuPowerController powerController;
    /**
     * Handed to the Telnet session at creation; its idle callback is the heartbeat and reconnect
     * path.
     */
    private SessionListener sessionListener = new SessionListener() {
        @Override
        public void sessionClosed() {
            Logger.info(logTag, "sessionClosed: ");
        }

        @Override
        public void sessionCreated() {
        }

        @Override
        public void sessionOpened() {
        }

        // A heartbeat goes through the current driver service, and nothing happens when there is
        // none. A failed or throwing heartbeat starts up to three reconnects one second apart. The
        // first success reports ONU_NEED_RECONNECTION; if all fail, or an interrupt cuts the waits
        // short, ONU_HEART_STOP is reported.
        @Override
        public void sessionIdle() {
            Logger.info(logTag, "sessionIdle: ");
            BaseOnuCommand command = DriverFactory.getService();
            boolean result = false;
            if (command != null) {
                try {
                    result = command.sendHeartbeat();
                } catch (Exception e) {
                    Logger.verbose(logTag, "sessionIdle: 发送心跳命令失败", e);
                }
                Logger.verbose(logTag, "sessionIdle: 心跳相应-->" + (result ? "正常" : "异常"));
                if (!result) {
                    for (int i = 3; i-- > 0; ) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                        // The countdown gives i = 2, 1, 0 inside the body, so the log reads try 3,
                        // 2, 1.
                        Logger.warn(logTag, "sessionIdle: try " + (i + 1) + "time");
                        // The connection is closed first because login() only connects when the
                        // connector is not connected.
                        if (connector != null && connector.isConnected()) {
                            try {
                                connector.close();
                            } catch (IOException e1) {
                            }
                        }
                        // Reuses the OnuLoginManager stored by the init task, so its onuInfo and
                        // switching flag carry over.
                        if (loginHandler.login()) {
                            Logger.warn(logTag, "sessionIdle: 重连成功");
                            onStateChanged(OnuEvent.ONU_NEED_RECONNECTION, true);
                            return;
                        }
                    }
                    onStateChanged(OnuEvent.ONU_HEART_STOP, true);
                }
            }
        }

        @Override
        public void messageReceived(Object msg) {
            Logger.info(logTag, "messageReceived: " + msg);
        }

        @Override
        public void messageSent(Object msg) {
            Logger.info(logTag, "messageSent: " + msg);
        }

        @Override
        public void exceptionCaught(Exception e) {
            e.printStackTrace();
            Logger.info(logTag, "exceptionCaught: " + e.getMessage());
        }
    };

    private OnuManager2() {
        onuState = OnuState.getInstance();
        powerController = OnuPowerController.getInstance();
    }

    public static synchronized OnuManager2 getInstance() {
        if (instance == null)
            instance = new OnuManager2();
        return instance;
    }

    /**
     * A call while an init task is still set is ignored. The field is cleared only in
     * onPostExecute or onCancelled. Each accepted call builds a new cached thread pool.
     */
    public synchronized void startInit(BeanOnuInfo onuInfo) {
        if (initTask == null) {
            initTask = new OnuInitTask();
            initTask.executeOnExecutor(Executors.newCachedThreadPool(), onuInfo);
        }
    }

    /**
     * Teardown order: cancel a running init (cancel(true) interrupts its thread) and stop the
     * background threads. Then send reboot while the connection still exists, close it, switch the
     * card off if on, and cut power. Finally reset the shared state and report ONU_DESTROY.
     */
    public synchronized void destroy() {
        if (initTask != null && !initTask.isCancelled()) {
            initTask.cancel(true);
        }
        stopTasks();
        //发送reboot命令
        try {
            if (connector != null)
                connector.exchange("reboot", 3000, new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnect();
        if (StNetMnger.getNCardState()) {
            Logger.debug("test", "当前网卡已经开启，关闭");
            StNetMnger.disableNcard();
        }
        // 断电 清除ONU所有状态 位初始状态
        powerController.powerOff();
        onuState.reset();
        onStateChanged(OnuEvent.ONU_DESTROY, 0);
        sessionListener.sessionClosed();
    }

    /**
     * Each task is told to stop and interrupted so a sleeping thread wakes; a reference is dropped
     * only when its thread was still alive.
     */
    public synchronized void stopTasks() {
        if (monitorTask != null && monitorTask.isAlive()) {
            monitorTask.stopTask();
            monitorTask.interrupt();

            monitorTask = null;
        }

        if (statusPollTask != null && statusPollTask.isAlive()) {
            statusPollTask.stopTask();
            statusPollTask.interrupt();
            statusPollTask = null;
        }

        if (keepAliveTask != null && keepAliveTask.isAlive()) {
            keepAliveTask.stopTask();
            keepAliveTask.interrupt();
            keepAliveTask = null;
        }
    }

    /**
     * The finally block clears the field even when close throws; a connector that is not connected
     * is left in place.
     */
    public synchronized void disconnect() {
        if (connector != null && connector.isConnected()) {
            try {
                connector.close();
            } catch (Exception e) {
                Logger.error("test", "mConnector error-->" + e.toString());
            } finally {
                connector = null;
            }
        }
    }

    public boolean addCallback(OnuEventListener listener) {
        return callbacks.add(listener);
    }

    /**
     * Hands the batch to commandSession, which a successful vendor login sets, so this needs a
     * completed login first.
     */
    public HashMap<String, Object> sendCommands(HashMap<String, Object> commands) throws Exception {
        return commandSession.execute(commands);
    }

    private class OnuInitTask extends AsyncTask<BeanOnuInfo, Object, OnuEvent> {
        /**
         * Stays ERROR_UNKNOWN unless a failure path sets it, and is passed to listeners with
         * ONU_INIT_SUC as well.
         */
        private StOnuInspect.ONU_ERROR_NUM errorNum = StOnuInspect.ONU_ERROR_NUM.ERROR_UNKNOWN;
        private BeanOnuInfo onuInfo = null;

        @Override
        protected OnuEvent doInBackground(BeanOnuInfo... params) {
            onuInfo = params[0];
            Logger.info(logTag, "开始初始化ONU\n" + onuInfo.toString());
            // 先清除之前的任务
            stopTasks();

            // 上电
            Platform.PonMode mode = Platform.PonMode.ONU2Pin;
            try {
                // The cancel check and power-on share the manager lock, so destroy cannot run
                // between them.
                synchronized (OnuManager2.this) {
                    if (isCancelled()) {
                        return OnuEvent.ONU_INIT_FAILED;
                    }
                    onuState.setInitState(OnuState.InitState.INITING);
                    mode = onuInfo.ponMode;
                    powerController.powerOn(mode);
                }
            } catch (Exception e) {
                // A power-on failure resets the shared state and is reported as
                // ERROR_POWERED_FAILED.
                onuState.reset();
                Logger.error(logTag, "ONU加电失败");
                errorNum = StOnuInspect.ONU_ERROR_NUM.ERROR_POWERED_FAILED;
                return OnuEvent.ONU_INIT_FAILED;
            }
            // Stamped after power-on and later handed to the status poll task.
            onuState.setStartTime(System.currentTimeMillis());

            // configure network;
            NetConfigurator.Result result;
            try {
                // Uses the addresses from onuInfo. A DhcpException and a non-success result both
                // cut power and report a LAN setup error.
                result = NetConfigurator.configure(onuInfo.ip, onuInfo.netmask, onuInfo.gateway, onuInfo.dns1, onuInfo.dns2);
            } catch (DhcpException e) {
                powerController.powerOff();
                onuState.reset();
                errorNum = StOnuInspect.ONU_ERROR_NUM.ERROR_LAN_SETUP_ERROR;
                return OnuEvent.ONU_INIT_FAILED;
            }
            if (result != NetConfigurator.Result.Success) {
                powerController.powerOff();
                onuState.reset();
                errorNum = StOnuInspect.ONU_ERROR_NUM.ERROR_LAN_SETUP_ERROR;
                return OnuEvent.ONU_INIT_FAILED;
            }
            // A cancel during network setup switches the card off and resets state. AsyncTask then
            // delivers the result to onCancelled, not to the listeners.
            synchronized (OnuManager2.this) {
                if (isCancelled()) {
                    StNetMnger.disableNcard();
                    onuState.reset();
                    return OnuEvent.ONU_INIT_FAILED;
                }
            }
            Logger.info(logTag, "配置网卡成功\n" + StNetMnger.getNCardProp().toString());

            // 如果是onu3pin需要配置tftp
            if (onuInfo.ponMode == Platform.PonMode.ONU3Pin) {
                // Started on its own thread, so the login below does not wait for the TFTP server.
                startTftpServer(onuInfo.tftpPath);
            }

            // login
            TelnetSession session = TelnetConnectorFactory.create(onuInfo.host, onuInfo.port, onuInfo.timeout, sessionListener);
            // The manager is the progress listener, so each attempt's percentage reaches the
            // registered callbacks.
            OnuLoginManager handler = new OnuLoginManager(session, onuInfo, OnuManager2.this);
            boolean logged = handler.login();
            Logger.info(logTag, "Login Result-->ONU" + (logged ? "登陆成功" : "登陆失败"));
            // A cancel that arrived during login closes the new session here instead of storing
            // it.
            synchronized (OnuManager2.this) {
                if (isCancelled()) {
                    try {
                        if (session.isConnected()) session.close();
                    } catch (Exception e) {
                        Logger.error(logTag, "close session error-->" + e.toString());
                    }
                    StNetMnger.disableNcard();
                    onuState.reset();
                    return OnuEvent.ONU_INIT_FAILED;
                }
                // Stored even when login failed, so both fields refer to this attempt's session
                // and handler.
                connector = session;
                loginHandler = handler;
                if (logged) {
                    Logger.info(logTag, onuState.toString());

                    // create and start keep-alive
                    if (onuInfo.startKeepAlive) {
                        // Built on the command session the vendor login just installed, with the
                        // driver's keep-alive parameters.
                        keepAliveTask = OnuTaskFactory.create(OnuManager2.this, commandSession, DriverFactory.getDriver().getKeepAliveParam());
                        // The factory gives no task for vendors without one (Hisense).
                        if (keepAliveTask != null) keepAliveTask.start();
                    }

                    // create and start status poll task
                    if (onuInfo.pollInterval != -1) {
                        // A pollInterval of -1 disables polling; otherwise the thread gets the
                        // interval and the power-on start time.
                        statusPollTask = new StatusPollTask(OnuManager2.this, onuInfo.pollInterval, onuState.getStartTime());
                        statusPollTask.start();
                    }

                    onuState.setInitState(OnuState.InitState.INITED);
                    return OnuEvent.ONU_INIT_SUC;
                } else {
                    // A failed login undoes the bring-up and reports ERROR_DISCONNECT_TELNET.
                    powerController.powerOff();
                    StNetMnger.disableNcard();
                    onuState.reset();
                    errorNum = StOnuInspect.ONU_ERROR_NUM.ERROR_DISCONNECT_TELNET;
                    return OnuEvent.ONU_INIT_FAILED;
                }
            }
        }

        @Override
        protected void onPostExecute(OnuEvent result) {
            // Runs on the main thread only for a task that was not cancelled.
            onInitFinished(result);
        }

        @Override
        protected void onCancelled(OnuEvent result) {
            onInitCancelled(result);
        }

        /**
         * Clearing initTask lets startInit run again, and listeners get the result with errorNum.
         */
        protected void onInitFinished(OnuEvent result) {
            initTask = null;
            onStateChanged(result, errorNum);
        }

        /**
         * A cancelled init clears initTask but reports nothing to listeners.
         */
        protected void onInitCancelled(OnuEvent result) {
            initTask = null;
        }
    }

    /**
     * Events from the init task, OnuLoginManager's progress and the heartbeat path all pass
     * through here, in registration order.
     */
    @Override
    public void onStateChanged(OnuEvent state, Object result) {
        Logger.debug(logTag, "通知回调们，现在onu状态正在改变。。。" + state.name());
        for (OnuEventListener callback : callbacks) {
            callback.onStateChanged(state, result);
        }
    }

    @Override
    public void onBatchDone(HashMap<String, Object> commands) {
        Logger.debug(logTag, "通知回调门，已经处理完批量命令");
        for (OnuEventListener callback : callbacks) {
            callback.onBatchDone(commands);
        }
    }

    /**
     * Runs in a new thread; no failure is reported back to the caller.
     */
    private static void startTftpServer(final String path) {
        new Thread() {
            @Override
            public void run() {
                // 启动tftp服务
                Logger.debug(logTag, "开始准备启动TFTP服务，路径为：" + path);
                // Every busybox process is ended first, including an earlier TFTP server.
                ShellExecutor.execute("busybox killall busybox");
                // 路径加引号，防止被shell解析
                String quotedPath = "'" + String.valueOf(path).replace("'", "'\\''") + "'";
                // udpsvd serves UDP port 69 by running tftpd on the quoted path, and the trailing
                // & leaves it in the background.
                ShellExecutor.execute("busybox udpsvd -vE 0 69 busybox tftpd -c " + quotedPath + "&");
                // This check only decides whether completion is logged; finding no busybox line
                // logs nothing and raises no error.
                for (String process : ShellExecutor.execute("ps | grep busybox")) {
                    if (process.contains("busybox")) {
                        Logger.debug(logTag, "启动TFTP服务完成");
                        break;
                    }
                }
            }
        }.start();
    }
}
