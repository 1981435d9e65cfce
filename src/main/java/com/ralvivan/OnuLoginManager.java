/*
 * Logs in to an ONU over a Telnet session, retrying up to the configured count and reporting each
 * attempt's progress to the listener. login() connects, reads the welcome banner and picks a
 * vendor routine by its contents. Each routine sends credentials, looks for that vendor's shell
 * prompt, installs a new OnuCommandSession on the OnuManager2 singleton and runs the version
 * check. The Broadcom and Hisense routines may also move the ONU to another PON type, which closes
 * the connection and throws an IOException so the next attempt reconnects. Vendor and PON type are
 * written to the shared OnuState singleton.
 */
package com.ralvivan;

import android.os.SystemClock;
import android.text.TextUtils;

import com.ralvivan.support.onu.bean.BeanOnuInfo;
import com.ralvivan.support.openapi.StNetMnger;
import com.ralvivan.support.util.Logger;

import java.io.IOException;

/**
 * Onu登陆管理类
 *
 * 用于登陆管理及基本状态管理
 */
class OnuLoginManager {
    private static final String logTag = OnuLoginManager.class.getSimpleName();

    /**
     * Static, so every OnuLoginManager shares it; login() clears it at the start and each attempt
     * checks it before connecting, which can end the retries early.
     */
    private static boolean loginCancelled = false;

    private TelnetSession connector = null;
    private BeanOnuInfo onuInfo;
    private OnuEventListener progressCallback;
    /**
     * Set when a Broadcom or Hisense login has just switched the PON type and dropped the
     * connection. The next successful login on this same instance sees it, pushes the WAN settings
     * and clears it. It lives on the instance, so it carries over to later login() calls, such as
     * the reconnect in OnuManager2.
     */
    private boolean switching = false;

    OnuLoginManager(TelnetSession connector, BeanOnuInfo info, OnuEventListener listener) {
        this.connector = connector;
        this.onuInfo = info;
        this.progressCallback = listener;
    }


    /**
     * Returns true when the connector is connected once the loop ends, not whatever a vendor
     * routine returned. A refused login closes the connection, so it counts as false. Errors are
     * caught per attempt; an InterruptedException instead makes login() return false at once.
     */
    boolean login() {
        boolean isLogin = false;
        loginCancelled = false;
        Logger.debug(logTag, "Enter Login Function...");

        // Nothing is tried when the connector is null or already connected: an already connected
        // one yields true at once, a null one false.
        if (connector != null && !connector.isConnected()) {
            // With maxRetries of zero or less the body never runs and login() returns false.
            for (int i = 0; i < onuInfo.maxRetries; ++i) {
                if (loginCancelled)
                    break;
                Logger.verbose(logTag, "第" + String.valueOf(i + 1) + "次尝试连接ONU");
                try {
                    connector.connect();
                    String connInfo = connector.readUntil(new String[0]);
                    Logger.debug(logTag, "Telnet Welcome Info-->" + connInfo);

                    //中兴X460/X660登陆
                    if (connInfo.contains("X460") || connInfo.contains("X660")) {
                        // The banner alone decides ZTE and its PON type (X460 is recorded as EPON,
                        // X660 as GPON) before any credentials are sent, so a refused ZTE login
                        // still leaves these values in OnuState.
                        OnuState.getInstance().setVendor(OnuState.Vendor.ZTE);
                        if (connInfo.contains("X460")) {
                            OnuState.getInstance().setPonType(OnuState.PonType.EPON);
                        } else if (connInfo.contains("X660")) {
                            OnuState.getInstance().setPonType(OnuState.PonType.GPON);
                        }
                        // A successful routine leaves the connection open and breaks out, which
                        // also skips the network check and the progress report for that attempt.
                        if (loginZte()) {
                            break;
                        }
                    } else if (connInfo.contains(BroadcomPrompt.prompts[0])) {
                        //博通登陆
                        if (loginBroadcom(onuInfo)) {
                            break;
                        }
                    } else if (connInfo.contains(HisensePrompt.prompts[0])) {
                        //海信登陆
                        if (loginHisense(onuInfo)) {
                            break;
                        }
                    }
                    // Not logged in: close this attempt's connection, so a refused login is not
                    // taken for an open session and the next attempt connects afresh.
                    connector.close();
                } catch (IOException e) {
                    // 连接异常时等待后再重试
                    closeQuietly();
                    // Connection errors land here, including the IOException thrown on purpose
                    // after a PON switch. The connection is closed quietly and the loop waits one
                    // second before reconnecting.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    return false;
                } catch (Exception e) {
                    // 其他异常直接进入下一次尝试
                    closeQuietly();
                }

                try {
                    // Reached only by attempts that did not log in. If the card has no IP and both
                    // reconfiguration tries fail, login() stops and returns false even with
                    // attempts left.
                    if (!configureNetwork(onuInfo)) return false;
                } catch (InterruptedException e) {
                    return false;
                }

                // Integer division spreads progress over the attempts: with maxRetries 3 the
                // reports are 33, 66 and 100.
                int percent = (i + 1) * 100 / onuInfo.maxRetries;
                if (progressCallback != null)
                    progressCallback.onStateChanged(OnuEventListener.OnuEvent.ONU_INITIALIZING, percent);
                else Logger.debug(logTag, "回调函数为空，无法通知进度");
            }
        }
        // The result is read from the connection, relying on every failed path above to have
        // closed it.
        if (connector != null && connector.isConnected()) isLogin = true;
        Logger.debug(logTag, "leave Login Function...");
        return isLogin;

    }

    /**
     * 关闭本次尝试的连接，忽略关闭时的异常
     */
    private void closeQuietly() {
        try {
            connector.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * 登陆中兴
     */
    private boolean loginZte() throws IOException, InterruptedException {
        //输入用户名
        connector.exchange("root", 10000, new String[]{"assword:"});
        //输入密码
        String prompt = connector.exchange("Zte521", 10000, new String[0]);
        Logger.debug(logTag, prompt);
        // Success is judged only by the root shell prompt in the reply to the password; any other
        // reply returns false so login() closes and retries.
        if (prompt.contains("/ #")) {
            //关闭连接信息提示
            connector.exchange("redir p", 10000, new String[0]);
            // The shared command session on OnuManager2 is now replaced with one built on this
            // connector and the current driver, and the version check runs through it. An
            // exception from either goes to login()'s handlers instead of returning true.
            Logger.info(logTag, OnuState.getInstance().getVendor().name() + " 登陆成功");
            //设置通用命令session
            OnuManager2.getInstance().commandSession = new OnuCommandSession(OnuManager2.getInstance(), connector, DriverFactory.getDriver());
            //设置版本检测
            VersionCheckerFactory.create(OnuManager2.getInstance().commandSession, DriverFactory.getDriver().getVersionCheckParam()).check();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 登陆博通
     */
    private boolean loginBroadcom(BeanOnuInfo onuInfo) throws Exception {
        // The vendor is recorded, and copied onto the requested WAN instance, before the
        // credentials are sent, so both stay set even if the login is refused.
        OnuState.getInstance().setVendor(OnuState.Vendor.BROADCOM);
        if (onuInfo.wanInstance != null)
            onuInfo.wanInstance.vendor = OnuState.Vendor.BROADCOM;
        //输入用户名
        connector.exchange("admin", 10000, new String[]{"assword:"});
        //输入密码
        String prompt = connector.exchange("admin", 10000, new String[0]);
        Logger.debug(logTag, prompt);

        // The Broadcom shell is recognised by " > " in the reply to the password.
        if (prompt.contains(" > ")) {
            Logger.info(logTag, OnuState.getInstance().getVendor().name() + " 登陆成功");
            //设置命令session
            OnuManager2.getInstance().commandSession = new OnuCommandSession(OnuManager2.getInstance(), connector, DriverFactory.getDriver());
            //设置版本检测
            VersionCheckerFactory.create(OnuManager2.getInstance().commandSession, DriverFactory.getDriver().getVersionCheckParam()).check();
            //命令执行成功 说明ok了 接下来判断协议是否符合需求

            OnuState.PonType type = OnuState.getInstance().getPonType();
            // With no requested WAN instance the login simply succeeds. Otherwise the requested
            // type is compared with the one OnuState holds at this point.
            if (onuInfo.wanInstance != null) {
                BaseOnuCommand command = DriverFactory.getService();
                // A requested type of UNKNOWN never triggers a switch. Example: OnuState holds
                // EPON and GPON is requested, so the ONU is moved to GPON. With EPON or UNKNOWN
                // requested, the later branches run instead.
                if (onuInfo.wanInstance.ponType != type && onuInfo.wanInstance.ponType != OnuState.PonType.UNKNOWN) {
                    Logger.info(logTag, "切换系统");
                    // The value the driver reports under key_param_epon_mac is rewritten only when
                    // it differs from the requested loid.
                    String logLoid = (String) command.getInfo().get("key_param_epon_mac");
                    if (!logLoid.equals(onuInfo.wanInstance.loid)) {
                        Logger.info(logTag, "设置mac");
                        //目标mac地址和设置的不同，需要设置为目标mac
                        command.setLoid(onuInfo.wanInstance.loid);
                    }
                    //切换协议
                    command.setPartition(onuInfo.wanInstance.ponType);
                    command.clearPartition(onuInfo.wanInstance.ponType);
                    //清除
                    command.clearState();
                    // The switch ends this session. The connection is closed, switching tells the
                    // next successful login to push the WAN settings, and the thread waits two
                    // seconds.
                    connector.close();
                    switching = true;
                    SystemClock.sleep(2000);
                    // Thrown so that login() handles this attempt as a connection error: it waits
                    // another second and reconnects. The attempt still uses up one of maxRetries.
                    throw new IOException("切换系统");
                } else if (switching) {
                    // First successful login after a switch: the WAN instance is added with its
                    // loid cleared, isReady is called, and the flag is reset so a later login does
                    // not add it again.
                    onuInfo.wanInstance.loid = null;
                    command.addWanInstance(onuInfo.wanInstance);
                    command.isReady();
                    switching = false;
                    Logger.warn(logTag, "切换系统过，需要设置参数");
                } else if (onuInfo.reconfigure) {
                    // Without a switch, reconfigure applies the same WAN setup on the current PON
                    // type and leaves switching as it is.
                    onuInfo.wanInstance.loid = null;
                    command.addWanInstance(onuInfo.wanInstance);
                    command.isReady();
                } else {
                    Logger.warn(logTag, "没有可以改变的，直接初始化完成");
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 登陆海信
     */
    private boolean loginHisense(BeanOnuInfo onuInfo) throws Exception {
        OnuState.getInstance().setVendor(OnuState.Vendor.HISENSE);
        if (onuInfo.wanInstance != null)
            onuInfo.wanInstance.vendor = OnuState.Vendor.HISENSE;
        //输入用户名
        connector.exchange("admin", 10000, new String[]{"assword:"});
        //输入密码
        String prompt = connector.exchange("1234", 10000, new String[0]);
        Logger.debug(logTag, prompt);

        if (prompt.contains("# ")) {
            Logger.info(logTag, OnuState.getInstance().getVendor().name() + " 登陆成功");
            //设置命令session
            OnuManager2.getInstance().commandSession = new OnuCommandSession(OnuManager2.getInstance(), connector, DriverFactory.getDriver());
            //设置版本检测
            VersionCheckerFactory.create(OnuManager2.getInstance().commandSession, DriverFactory.getDriver().getVersionCheckParam()).check();
            //命令执行成功 说明ok了 接下来判断协议是否符合需求

            OnuState.PonType type = OnuState.getInstance().getPonType();
            if (onuInfo.wanInstance != null) {
                BaseOnuCommand command = DriverFactory.getService();
                // Unlike the Broadcom routine, a switch here writes no loid and does not clear the
                // partition. It then closes, sets the flag, waits and throws in the same way.
                if (onuInfo.wanInstance.ponType != type && onuInfo.wanInstance.ponType != OnuState.PonType.UNKNOWN) {
                    Logger.info(logTag, "切换系统");
                    //切换协议
                    command.setPartition(onuInfo.wanInstance.ponType);
                    //清除
                    command.clearState();
                    connector.close();
                    switching = true;
                    SystemClock.sleep(2000);
                    throw new IOException("切换系统");
                } else if (switching) {
                    onuInfo.wanInstance.loid = null;
                    command.addWanInstance(onuInfo.wanInstance);
                    command.isReady();
                    switching = false;
                    Logger.warn(logTag, "切换系统过，需要设置参数");
                } else if (onuInfo.reconfigure) {
                    onuInfo.wanInstance.loid = null;
                    command.addWanInstance(onuInfo.wanInstance);
                    command.isReady();
                } else {
                    Logger.warn(logTag, "没有可以改变的，直接初始化完成");
                }
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * 配置网卡
     */
    private boolean configureNetwork(BeanOnuInfo onuInfo) throws InterruptedException {
        // Returns true when the card already has an IP, or when one of up to two static
        // reconfigurations succeeds. It also returns true without trying when the interrupt flag
        // is set; Thread.interrupted() clears that flag as it reads it.
        boolean isCfg = true;
        if (TextUtils.isEmpty(StNetMnger.getNCardProp().getIP()) && !Thread.interrupted()) {
            isCfg = false;
            // try 2 times
            int i = 2;
            // The post-decrement runs the body at most twice, with i at 1 and then 0 inside.
            for (; i-- > 0; ) {
                Logger.error(logTag, "需要重新配置网卡");
                NetConfigurator.Result result = NetConfigurator.Result.Error_ParameterCheck_InvalidIp;
                try {
                    result = NetConfigurator.configure("192.168.2.2",
                            "255.255.255.0",
                            "192.168.2.1",
                            "114.114.114.114",
                            "192.168.2.1");
                } catch (DhcpException e) {
                    // 配置失败，保持默认的错误结果
                }
                if (result != null
                        && result == NetConfigurator.Result.Success)
                    break;
                // An interrupt during this wait propagates to login(), which then returns false.
                Thread.sleep(1000);
            }

            // Example: success on the first try leaves i at 1, on the second at 0. Two failures
            // make the last loop test drop i to -1, so i >= 0 means configured.
            if (i >= 0)
                isCfg = true;
        }
        //网卡配置异常 直接退出
        return isCfg;
    }
}
