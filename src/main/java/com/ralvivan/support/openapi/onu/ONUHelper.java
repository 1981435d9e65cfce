/*
 * Keeps a single process-wide instance that drives an ONU on one of three hardware platforms,
 * picked when the first getInstance call builds it. Each instance wires a power controller, a
 * channel to the microcontroller and a Telnet channel into an OnuControl that does the ONU work.
 * The expected call order is getInstance, createChannel, powerOn, init, then getConfigure, reboot
 * or reset, then destroy, powerOff and destroyChannel. destroyChannel drops the singleton so a
 * different platform can be chosen. On Box116 the channel and control stay null until init fetches
 * the device address and opens Telnet, and powerOn starts a repeating re-power on the main looper.
 */
package com.ralvivan.support.openapi.onu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvivan.BoxProtocol;
import com.ralvivan.ChannelFactory;
import com.ralvivan.Configure;
import com.ralvivan.DefaultTelnetChannel;
import com.ralvivan.OnuControl;
import com.ralvivan.OnuControlImpl;
import com.ralvivan.PowerControls;
import com.ralvivan.ResponseParser;
import com.ralvivan.ScmChannel;
import com.ralvivan.TelnetChannel;
import com.ralvivan.TelnetChannelFactory;
import com.ralvivan.support.openapi.ApiInfo;
import com.ralvivan.support.util.ChannelGuard;
import com.ralvivan.support.util.DeviceSession;
import com.ralvivan.support.util.JsonCodec;
import com.ralvivan.support.util.Logger;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ONUHelper {

    private final static String TAG = "ONUHelper";
    /**
     * Shared by both getInstance overloads and cleared only by destroyChannel, so the next
     * getInstance call builds a fresh object.
     */
    private volatile static ONUHelper onuHelper;
    /**
     * Set to the first btAddr entry on both Box platforms and to null on Pda; it is not read in
     * this class after that.
     */
    private volatile static String lastConnectedBTMac;

    private Context mContext;
    private TelnetChannel channelTelnet;
    private OnuControl control;

    private ScmChannel channelRs;

    private Handler handler;

    /**
     * Set by createChannel on Box113 and Box116; destroyChannel closes channelRs only when this is
     * false, so a channel that was already connected is left open. It stays false if createChannel
     * was never called.
     */
    private boolean isChannelRsAlreadyConnected = false;

    /**
     * Field initializers, including platform's default of Pda and powerOnRunnable, run before this
     * body, so the platform argument always wins. Box113 and Box116 read btAddr[0], so calling
     * with no address throws ArrayIndexOutOfBoundsException.
     */
    private ONUHelper(final Context context, Platform platform, String... btAddr) {
        this.platform = platform;
        this.mContext = context;
        switch (platform) {
            case Pda:
                lastConnectedBTMac = null;
                if (!ApiInfo.isPlatformCompatible()) throw new RuntimeException("检查到非信通PDA平台运行");
                channelRs = null;
                channelTelnet = new DefaultTelnetChannel();
                // On Pda there is no microcontroller channel, so the power controller is created
                // with a null channel.
                control = new OnuControlImpl(context, PowerControls.create(platform, channelRs), channelTelnet);
                break;
            case Box113:
                // The cast below requires the factory's channel to also implement TelnetChannel,
                // otherwise a ClassCastException is thrown here.
                lastConnectedBTMac = btAddr[0];
                //创建RS蓝牙通信通道
                channelRs = ChannelFactory.create(lastConnectedBTMac);
                //该通道同时作为Telnet通道使用
                channelTelnet = (TelnetChannel) channelRs;
                //初始化控制器
                control = new OnuControlImpl(context, PowerControls.create(platform, channelRs), channelTelnet);
                break;
            case Box116:
                lastConnectedBTMac = btAddr[0];
                //创建RS蓝牙通信通道
                channelRs = ChannelFactory.create(lastConnectedBTMac);
                // Box116 leaves channelTelnet and control null; init sets them after it reads the
                // Telnet address from the device.
                break;
            default:
                throw new IllegalStateException("不支持的平台");
        }
    }

    /**
     * 定时重新上电,并继续下一次心跳
     */
    private Runnable powerOnRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run powers on again and re-posts itself, so the cycle repeats every 240 s until
            // stopScmHeartbeat removes it.
            PowerControls.create(platform, channelRs).powerOn();
            Logger.d(TAG, "power on");
            startScmHeartbeat();
        }
    };

    /**
     * 支持的硬件平台
     */
    private Platform platform = Platform.Pda;

    public enum Platform {
        Box113,
        Box116,
        Pda
    }

    /**
     * 设置ONU状态监听器,用于监听异常错误
     *
     * @param listener 状态监听器
     */
    public void setONUStateListener(OnuStateListener listener) {
        // control is null only on Box116 before init succeeds, so listeners must be set after init
        // on that platform.
        if (null != control) {
            control.setStateListener(listener);
        } else {
            throw new IllegalStateException("ONUHelper未初始化");
        }
    }

    /**
     * 单例工厂方法
     * 说明:
     * 1.只存在一个单例对象
     * 2.默认平台为PDA,即常规平台
     */
    public synchronized static ONUHelper getInstance(Context context) {
        // If an instance already exists it is returned as is, even if it was built for a Box
        // platform.
        return getInstance(context, Platform.Pda);
    }

    /**
     * 单例工厂方法
     * <p/>
     * 说明:
     * 1.只存在一个单例对象
     * 2.如果已经有个对象,则无视传入的platform参数.
     * 3.要切换platform,请先调用destroyChannel()方法才能生效.
     *
     * @param platform ONU支持的硬件平台
     * @return 操作对象
     */
    public synchronized static ONUHelper getInstance(Context context, Platform platform, String... btAddr) {
        // Once an instance exists, platform and btAddr are ignored; the method is synchronized on
        // the class so two threads cannot build two instances.
        if (null != onuHelper) {
            return onuHelper;
        }
        onuHelper = new ONUHelper(context, platform, btAddr);
        return onuHelper;
    }

    /**
     * 上电
     *
     * @return true 表示上电成功;fase表示上电失败
     */
    public boolean powerOn() {
        //启动会话管理
        DeviceSession.getInstance().start(mContext);
        // The power controller is requested again from PowerControls.create with the current
        // channelRs, so a channel replaced by createChannel is used.
        boolean result = PowerControls.create(platform, channelRs).powerOn();
        // The handler exists only after a Box116 powerOn. A later powerOn reuses it, so
        // stopScmHeartbeat removes every callback posted through it.
        if (platform == Platform.Box116) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            //启动单片机心跳
            startScmHeartbeat();
        }
        return result;
    }

    /**
     * 断电
     *
     * @return true 表示断电成功;false表示断电失败
     */
    public boolean powerOff() {
        boolean result = PowerControls.create(platform, channelRs).powerOff();
        DeviceSession.getInstance().stop();
        //单片机心跳暂停
        if (platform == Platform.Box116) {
            // The handler null check inside stopScmHeartbeat covers a powerOff with no earlier
            // powerOn.
            stopScmHeartbeat();
        }
        return result;
    }

    /**
     * 上电模拟
     */
    public boolean powerOnST113Simulate() {
        // Starts the session like powerOn but never starts the heartbeat, whatever the platform.
        DeviceSession.getInstance().start(mContext);
        return PowerControls.create(platform, channelRs).powerOnSimulate();
    }

    /**
     * 断电模拟
     */
    public boolean powerOffST113Simulate() {
        boolean result = PowerControls.create(platform, channelRs).powerOffSimulate();
        DeviceSession.getInstance().stop();
        return result;
    }

    /**
     * ONU电源状态监测
     *
     * @return true表示电源打开;false表示电源关闭
     */
    public boolean isPowerOn() {
        return PowerControls.create(platform, channelRs).isPowerOn();
    }

    /**
     * 创建RS通信通道
     *
     * @return true表示通道创建成功;false表示通道创建失败.
     */
    public boolean createChannel() {
        // Every branch first passes the channel through ChannelGuard.guard and stores the result.
        // Box branches also call prepare after connecting. A channel that is already connected
        // returns true with no prepare, and an IOException is logged and gives false.
        Logger.i("mine", "createChannel");
        switch (platform) {
            case Pda:
                channelTelnet = ChannelGuard.guard(channelTelnet);
                if (channelTelnet.isConnected()) {
                    return true;
                } else {
                    try {
                        channelTelnet.connect();
                        return true;
                    } catch (IOException e) {
                        Logger.i(TAG, "createChannel: ", e);
                        return false;
                    }
                }
            case Box113:
                // 接通与单片机的连接
                channelRs = ChannelGuard.guard(channelRs);
                // Records whether the link existed before this call, which decides later whether
                // destroyChannel closes it.
                isChannelRsAlreadyConnected = channelRs.isConnected();
                if (isChannelRsAlreadyConnected) {
                    return true;
                } else {
                    try {
                        channelRs.connect();
                        channelRs.prepare();
                        return true;
                    } catch (IOException e) {
                        Logger.i(TAG, "createChannel: ", e);
                        return false;
                    }
                }
            case Box116:
                channelRs = ChannelGuard.guard(channelRs);
                isChannelRsAlreadyConnected = channelRs.isConnected();
                try {
                    if (!isChannelRsAlreadyConnected) {
                        channelRs.connect();
                        channelRs.prepare();
                    }
                    return true;
                } catch (IOException e) {
                    Logger.i(TAG, "createChannel: ", e);
                    return false;
                }
            default:
                break;
        }
        return false;
    }


    /**
     * 销毁RS通信通道
     *
     * @return 总是返回true
     */
    public boolean destroyChannel() {
        // Returns true in every branch and clears the singleton even if a close fails quietly;
        // Box116 also closes the Telnet channel that init opened.
        Logger.i("mine", "destroyChannel");
        switch (platform) {
            case Pda:
                channelTelnet.close();
                break;
            case Box113:
                if (!isChannelRsAlreadyConnected) {
                    channelRs.close();
                }
                break;
            case Box116:
                if (!isChannelRsAlreadyConnected) {
                    Logger.i("mine", "关闭与单片机的链接");
                    channelRs.close();
                }
                if (channelTelnet != null) {
                    channelTelnet.close();
                }
                Logger.i("mine", "关闭AP的链接");
                break;
        }

        onuHelper = null;
        return true;
    }

    /**
     * 查看RS是否已连接
     *
     * @return true表示RS已连接;false表示RS未连接.
     */
    public boolean isChannelConnected() {
        // Unlike createChannel, this only reads the state and never connects.
        channelRs = ChannelGuard.guard(channelRs);
        return channelRs.isConnected();
    }

    /**
     * 初始化ONUHelper
     *
     * @param ponType EPON或者GPON
     * @return 初始化成功或者失败的错误信息
     */
    public OnuConst.ErrorNO init(OnuConst.PonType ponType) {
        // Keeps the ONU's existing configuration, since restoreConfiguration is false.
        return init(ponType, false);
    }


    /**
     * 初始化ONUHelper
     *
     * @param ponType               EPON或者GPON
     * @param restoreConfiguration: 是否先恢复出厂设置.
     *                              true:先恢复出厂设置.恢复出厂设置会清除ONU内的配置数据,
     *                              但需要重启ONU才能够生效,
     *                              而且重启时间可能比较久.
     *                              建议无必要的情况下,
     *                              不要做恢复出厂设置操作.
     * @return 初始化成功或者失败的错误信息
     */
    public OnuConst.ErrorNO init(OnuConst.PonType ponType, boolean restoreConfiguration) {
        Logger.i(TAG, "ONUHelper init: restoreConfiguration-->" + restoreConfiguration);
        // On Box116 the steps are: read device info (waits up to 60 s), then turn the AP on (waits
        // up to 10 s), then send the clock, then open Telnet to the reported address. Failures map
        // to ERROR1, ERROR2 and ERROR3 in that order. A failure to send the clock is only logged.
        // Each call replaces channelTelnet and control.
        if (platform == Platform.Box116) {
            BoxProtocol.DeviceInfo deviceInfo = getBoxDeviceInfo(channelRs);
            if (deviceInfo == null) {
                return OnuConst.ErrorNO.FAIL_BOX_BOOT_ERROR1;
            } else {
                Logger.i(TAG, "boxDeviceInfo-->" + deviceInfo.toString());
            }
            String ip = deviceInfo.getAddress();
            String tName = deviceInfo.getCredentials();
            if (!setApEnable(channelRs, true)) {
                Logger.e(TAG, "AP开启失败");
                return OnuConst.ErrorNO.FAIL_BOX_BOOT_ERROR2;
            }
            initBoxDevice(channelRs);
            channelTelnet = TelnetChannelFactory.create(mContext, ip, tName);
            if (!channelTelnet.isConnected()) {
                try {
                    channelTelnet.connect();
                } catch (IOException e) {
                    Logger.e(TAG, "不应该到这里的");
                    return OnuConst.ErrorNO.FAIL_BOX_BOOT_ERROR3;
                }
            }
            //再进一步实例化一个ONUControl
            control = new OnuControlImpl(mContext, PowerControls.create(platform, channelRs), channelTelnet);
        }
        // On Pda and Box113, control was built in the constructor, so no channel setup happens
        // here.
        return control.init(ponType, restoreConfiguration, null);
    }

    /**
     * 反初始化操作.
     *
     * @return true表示销毁成功;false表示销毁失败.
     */
    public boolean destroy() {
        // On Box116 the AP is turned off first and its result ignored; if init never built a
        // control, true is returned.
        if (platform == Platform.Box116) {
            setApEnable(channelRs, false);
            if (control == null) return true;
        }
        Logger.i(TAG, "销毁ONU");
        return control.destroy();
    }


    /**
     * 重启ONU
     *
     * @return true表示重启成功;false表示重启失败.
     */
    public boolean reboot() {
        // getConfigure throws IllegalStateException when control is null, so the null check only
        // covers a null IConfigure. destroy runs whenever reboot returns normally, and true
        // requires both to succeed. An exception skips destroy and gives false.
        Configure cfg = (Configure) getConfigure();
        if (null != cfg) {
            try {
                boolean rebooted = cfg.reboot();
                return destroy() && rebooted;
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * 重置ONU到出厂设置状态
     *
     * @return true表示重置相关指令下发成功;false表示重置相关指令未下发成功.
     */
    public boolean reset() {
        // Same flow as reboot: destroy runs after any normal return from reset, and an exception
        // skips it.
        Configure cfg = (Configure) getConfigure();
        if (null != cfg) {
            try {
                boolean resetDone = cfg.reset();
                return destroy() && resetDone;
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 获取配置操作对象,此对象可以用于多种配置
     *
     * @return 对象实例
     */

    public IConfigure getConfigure() {
        if (null != control) {
            return control.getConfigure();
        } else {
            throw new IllegalStateException("状态不合法，请先初始化ONU");
        }
    }

    /**
     * 监听ONU状态错误接口定义
     */
    public interface OnuStateListener {
        void onOnuConnectionError(Exception e);
    }


    /**
     * 获取单片机相关信息
     *
     * @param channelRs 与单片机通信的通道
     * @return 设备信息,失败时为null
     */
    private BoxProtocol.DeviceInfo getBoxDeviceInfo(ScmChannel channelRs) {
        //1.发送获取单片机相关信息
        byte[] deviceInfoBs = BoxProtocol.DEVICE_INFO.encode();
        try {
            channelRs.send(deviceInfoBs);
            // Blocks up to 60000 ms for the reply; any IOException, including a timeout reported
            // that way, gives null, which init maps to FAIL_BOX_BOOT_ERROR1.
            byte[] responseData = channelRs.receive(60000L);
            //2.解析设备信息
            BoxProtocol.DeviceInfo deviceInfo = ResponseParser.parse(responseData, BoxProtocol.DeviceInfo.class);
            return deviceInfo;
        } catch (IOException e) {
            Logger.e(TAG, e);
        }
        return null;
    }

    /**
     * 初始化云盒相关信息
     *
     * @param channelRs 与单片机通信的通道
     */
    private void initBoxDevice(ScmChannel channelRs) {
        Date date = new Date(System.currentTimeMillis());
        // Gives a 14-digit local time, year through second, in the device's default time zone.
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE);
        String timeStamp = format.format(date);
        //设置时间
        BoxProtocol.InitDevice initDevice = new BoxProtocol.InitDevice();
        initDevice.setTimestamp(timeStamp);

        // The InitDevice object is JSON-encoded and wrapped; unlike the other two requests, no
        // reply is read.
        byte[] initDeviceBs = BoxProtocol.INIT_DEVICE.wrap(JsonCodec.encode(initDevice));
        try {
            channelRs.send(initDeviceBs);
        } catch (IOException e) {
            Logger.e(TAG, e);
        }
    }


    /**
     * 开启或关闭AP口功能
     *
     * @param channelRs 与单片机通信的通道
     * @param flag      true为开启,false为关闭
     */
    private boolean setApEnable(ScmChannel channelRs, boolean flag) {
        byte[] responseData;
        // The ack is checked against the same command that was sent, with a 10000 ms wait; an
        // IOException gives false.
        byte[] apOnBs = flag ? BoxProtocol.AP_ON.encode() : BoxProtocol.AP_OFF.encode();
        try {
            channelRs.send(apOnBs);
            responseData = channelRs.receive(10000L);
            return flag ? BoxProtocol.AP_ON.isAck(responseData) : BoxProtocol.AP_OFF.isAck(responseData);
        } catch (IOException e) {
            Logger.e(TAG, e);
        }
        return false;
    }

    /**
     * 启动单片机心跳:240秒后重新上电
     */
    private synchronized void startScmHeartbeat() {
        // 240 * 1000 = 240000 ms, four minutes. handler is set only in powerOn on Box116, and this
        // method is only called from there and from powerOnRunnable, which only that path posts.
        int time = 240 * 1000;
        handler.postDelayed(powerOnRunnable, time);
    }

    /**
     * 停止单片机心跳
     */
    private synchronized void stopScmHeartbeat() {
        if (handler != null) {
            handler.removeCallbacks(powerOnRunnable);
        }
    }
}
