/*
 * Connects an Android device to a Bluetooth printer over an RFCOMM socket and exposes the socket's
 * input and output streams. The caller invokes doConnectDeviceByBluetooth, which reports the start
 * on the calling thread. A worker thread then switches the adapter on, resolves the target from a
 * MAC string or a BluetoothDevice, and runs initSocket. initSocket pairs the device if it is not
 * bonded, tries a standard socket connect, falls back to reflected per-channel connects, and
 * reports the outcome through OnBluetoothConnectOver. The stop flag, the watchdog flag and the
 * socket fields are shared by the worker thread, a Timer thread and main-looper callbacks, and
 * doCloseConnect resets them.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Each instance tracks one connection at a time in its device, socket and stream fields, and a new
 * connect call reassigns them.
 */
public class BluetoothConnect_SPP {
    //IBluetoothSPPConnectionInterface:蓝牙连接监听
    private IBluetoothSPPConnectionInterface mIBluetoothSPPConnectionInterface;

    //是否已开启连接超时检测
    private boolean isCheckingConnectionTimeout = false;
    //蓝牙配对界面是否已弹出
    private boolean isRequestDevicePairing = false;
    //蓝牙连接超时(秒)
    private static final int BLUETOOTH_CONNECT_TIMEOUT = 10;
    //连接超时Timer
    private Timer connectTimeoutTimer;


    //连接的蓝牙设备
    private BluetoothDevice mBluetoothDevice = null;
    //蓝牙适配器
    private BluetoothAdapter mBluetoothAdapter = null;
    //通信连接
    private BluetoothSocket bluetoothSocket = null;
    //发送流
    private OutputStream outStream = null;
    //接收流
    private InputStream inStream = null;

    //打印机名
    private String printerName = "";

    //主动停止连接（取消连接操作）
    private boolean isStopConnection = false;

    //连接超时(毫秒)
    private int ConnectionTimeout = BLUETOOTH_CONNECT_TIMEOUT * 1000;

    /**
     * Holds the device resolved by the last connect call; it is null before any connect and after
     * doCloseConnect.
     */
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * Fetches the default adapter lazily. doCloseConnect clears the cached reference, so the next
     * call fetches it again. On hardware without Bluetooth getDefaultAdapter returns null, and
     * callers treat that as failure.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter;
    }

    /**
     * Used only to register the pairing-request receiver. When it is null, pairing still runs but
     * assumes the system pairing dialog is already showing.
     */
    private Context mContext;

    private Context getContext() {
        return mContext;
    }

    /**
     * A null argument is ignored and keeps any earlier context. Otherwise the context returned by
     * the common utility's getApplicationContext is stored, not the argument itself.
     */
    public void setContext(Context mContext) {
        if (mContext == null) {
            return;
        }

        this.mContext = ixvodorPrinterCommonUtil.getApplicationContext(mContext);
    }

    /**
     * Set only by a successful connect and cleared by doCloseConnect, so it is null whenever no
     * live connection exists.
     */
    public OutputStream getOutStream() {
        return outStream;
    }

    /**
     * Same lifetime as the output stream: assigned only after a socket connects and both streams
     * are obtained.
     */
    public InputStream getInStream() {
        return inStream;
    }

    /**
     * 打印机名称
     * @return 打印机名
     */
    public String getPrinterName() {
        // Returns "" until a connect succeeds; doCloseConnect resets it to "".
        return printerName;
    }

    public boolean isStopConnection() {
        return isStopConnection;
    }

    /**
     * Setting true schedules a false OnBluetoothConnectOver on the main looper one second later.
     * Setting false schedules nothing. The worker thread also polls this flag at several stages
     * and returns with its own false report when it sees it set.
     */
    public void setStopConnection(boolean stopConnection) {
        isStopConnection = stopConnection;
        if (!isStopConnection) {
            return;
        }

        //延时
        mHandler.postDelayed(new Runnable() {
            public void run() {
                //callback
                System.out.println("连接取消！");
                if (mIBluetoothSPPConnectionInterface != null) {
                    mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                }
            }
        }, 1000);
    }

    public int getConnectionTimeout() {
        return ConnectionTimeout;
    }

    /**
     * Accepts any value. It bounds both the pairing wait and the socket watchdog in initSocket.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.ConnectionTimeout = connectionTimeout;
    }


    /**
     * 连接蓝牙设备
     * @param mDeviceMAC 蓝牙设备（MAC地址或BluetoothDevice）
     * @param mIConnectionInterface:蓝牙连接监听
     * @param ConnectionTimeout:连接超时(毫秒)，大于0时生效
     */
    public synchronized void doConnectDeviceByBluetooth(final Object mDeviceMAC,
                                                        final IBluetoothSPPConnectionInterface mIConnectionInterface,
                                                        int ConnectionTimeout) {
        //检查设置连接超时
        if (ConnectionTimeout > 0) {
            // Only positive values replace the stored timeout, which otherwise stays at its
            // previous value (10 × 1000 = 10000 ms by default). The new value persists for later
            // connects on this instance.
            setConnectionTimeout(ConnectionTimeout);
        }

        //交给doConnectDeviceByBluetooth代理
        doConnectDeviceByBluetooth(mDeviceMAC, mIConnectionInterface);
    }

    /**
     * 连接蓝牙设备
     * @param mDeviceMAC 蓝牙设备（MAC地址或BluetoothDevice）
     * @param iBluetoothConnectionInterface:蓝牙连接监听
     */
    public synchronized void doConnectDeviceByBluetooth(final Object mDeviceMAC,
                                                        final IBluetoothSPPConnectionInterface iBluetoothConnectionInterface) {
        //注册监听
        mIBluetoothSPPConnectionInterface = iBluetoothConnectionInterface;

        //callback
        if (iBluetoothConnectionInterface != null) {
            // The start callback runs on the caller's thread, before the worker thread begins, so
            // it always comes before any OnBluetoothConnectOver from this call.
            iBluetoothConnectionInterface.OnBluetoothConnectStart();
        }

        //取消连接标志
        setStopConnection(false);

        // The work runs off the caller's thread because turning Bluetooth on can poll for about 6
        // s and socket connects block. This method's lock is released once the thread starts,
        // while initSocket takes the instance lock itself, so overlapping calls run their socket
        // stages one after another.
        new Thread(new Runnable() {
            public void run() {
                //开启蓝牙设备
                doOpenBluetooth();

                //获取蓝牙适配器
                if (getBluetoothAdapter() == null) {
                    System.out.println("获取蓝牙设备失败！");
                    //callback
                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }
                    return;
                }

                //检查是否开启蓝牙
                if (!getBluetoothAdapter().isEnabled()) {
                    System.out.println("蓝牙设备未启动！");
                    //callback
                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }
                    return;
                }

                //获取蓝牙设备
                if (mDeviceMAC == null) {
                    System.out.println("获取连接设备失败！");
                    //callback
                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }
                    return;
                } else {
                    if (mDeviceMAC instanceof String) {
                        // checkBluetoothAddress accepts only uppercase colon-separated form, e.g.
                        // "00:11:22:AA:BB:CC". A lowercase address fails, leaves the device null,
                        // and initSocket then reports false.
                        if (BluetoothAdapter.checkBluetoothAddress((String) mDeviceMAC)) {
                            mBluetoothDevice = getBluetoothAdapter().getRemoteDevice((String) mDeviceMAC);
                        } else {
                            mBluetoothDevice = null;
                            System.out.println("蓝牙地址无效！");
                        }
                    } else if (mDeviceMAC instanceof BluetoothDevice) {
                        mBluetoothDevice = ((BluetoothDevice) mDeviceMAC);
                    } else {
                        // Any other argument type leaves the device null with no message of its
                        // own; initSocket reports the failure.
                        mBluetoothDevice = null;
                    }
                }

                //连接Socket
                initSocket();
            }
        }).start();
    }

    /**
     * 连接蓝牙Socket
     */
    private synchronized void initSocket() {
        // Runs in stages: read the name, check for a stop request, pair if unbonded, try a
        // standard socket, retry through reflected channel sockets, then obtain the streams. A
        // failing stage reports false and returns, except where the watchdog has already reported.
        if (mBluetoothDevice == null) {
            bluetoothSocket = null;
            System.out.println("连接失败，未获取远程设备！");
            //callback
            if (mIBluetoothSPPConnectionInterface != null) {
                mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        String mPrinterName = "";

        // getName can throw, for example when the platform denies the Bluetooth permission. That
        // is treated as a connect failure, not an empty name.
        try {
            if (mBluetoothDevice.getName() == null) {
                mPrinterName = "";
            } else {
                mPrinterName = mBluetoothDevice.getName();
            }
        } catch (Exception e) {
            bluetoothSocket = null;
            System.out.println("连接失败，无法获取打印机名！");
            //callback
            if (mIBluetoothSPPConnectionInterface != null) {
                mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }


        // The stop request is checked before pairing starts, so a cancel issued during the name
        // lookup never shows a pairing dialog.
        if (isStopConnection()) {
            bluetoothSocket = null;
            System.out.println("连接取消！");
            //callback
            if (mIBluetoothSPPConnectionInterface != null) {
                mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        ///////////////蓝牙配对、重试////////////
        //蓝牙配对
        final BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    //开始配对
                    isRequestDevicePairing = true;
                }
            }
        };
        // Reset on every call so that a pairing request seen in an earlier attempt cannot extend
        // this attempt's wait.
        isRequestDevicePairing = false;

        //连接配对
        boolean isBluetoothPairing = false;
        // Only unbonded devices go through pairing. For an already bonded device
        // isBluetoothPairing stays false, so the later bond-state check and the bond removal on
        // failure are both skipped.
        if (mBluetoothDevice != null && mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            // Without a context the broadcast cannot be observed, so the flag is set up front and
            // the loop treats the dialog as showing.
            if (getContext() != null) {
                //注册广播
                getContext().registerReceiver(mBluetoothBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
            } else {
                //无法监听配对请求时，默认配对界面已弹出
                isRequestDevicePairing = true;
            }

            //请求配对
            System.out.println("请求配对！");
            try {
                // If createBond returns false, isBluetoothPairing stays false and the "无法配对" path
                // below reports the failure.
                if (createBondedDevice(mBluetoothDevice)) {
                    isBluetoothPairing = true;

                    //等待配对
                    System.out.println("等待配对...");
                    Date mDate = new Date();
                    boolean IsSuccess = true;

                    //创建配对
                    boolean isTestPairing = true;
                    // The wait is bounded by getConnectionTimeout, measured from mDate. It allows
                    // exactly one retry: the first timeout removes this printer's bond and asks again, and a
                    // second timeout breaks with IsSuccess false.
                    while (mBluetoothDevice != null && mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        //取消连接
                        if (isStopConnection()) {
                            //注销广播
                            if (getContext() != null) {
                                getContext().unregisterReceiver(mBluetoothBroadcastReceiver);
                            }

                            bluetoothSocket = null;
                            System.out.println("连接取消！");
                            //callback
                            if (mIBluetoothSPPConnectionInterface != null) {
                                mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                            }
                            return;
                        }

                        // While the dialog is up and the state is BONDING, the clock restarts on
                        // every pass, so the timeout counts from the last moment bonding was seen.
                        // With the 10000 ms default, a user who takes 25 s to confirm does not
                        // expire the wait as long as the state stays BONDING.
                        if (isRequestDevicePairing) {
                            if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                                mDate = new Date();
                            }
                        }

                        //配对等待超时检测
                        if ((new Date().getTime() - mDate.getTime()) <= getConnectionTimeout()) {

                            //配对等待延时
                            try {
                                // Polls the bond state every 10 ms.
                                Thread.sleep(10);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            continue;
                        }

                        //检查重试次数
                        if (isTestPairing) {
                            isTestPairing = false;
                        } else {
                            IsSuccess = false;
                            break;
                        }

                        //配对重试
                        //取消配对
                        removeBondedDevice(mBluetoothDevice);
                        // removeBondedDevice matches the bonded entry by this device's name, not
                        // by its address.
                        System.out.println("移除现有配对！");
                        isRequestDevicePairing = false;

                        //延时
                        try {
                            // Pauses one second between removing the bond and asking again.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //创建配对
                        if (createBondedDevice(mBluetoothDevice)) {
                            // The clock restarts only when the second createBond succeeds. If it
                            // fails, mDate keeps its old value, so the next pass is already past
                            // the timeout and, because the retry has been used, breaks with
                            // IsSuccess false.
                            mDate = new Date();
                            System.out.println("重新请求配对！");
                            continue;
                        }
                    }

                    // A timeout is only logged here; isBluetoothPairing stays true, so the
                    // bond-state check further down reports the failure.
                    if (!IsSuccess) {
                        bluetoothSocket = null;
                        System.out.println("配对超时！");
                    }
                }
            } catch (Exception e) {
                // Any exception while bonding is treated the same as a refused createBond.
                e.printStackTrace();
                isBluetoothPairing = false;
            }

            //注销广播
            if (getContext() != null) {
                // Unregisters on the normal exit from pairing. The cancel path inside the loop
                // unregisters on its own before returning, so each path unregisters once.
                getContext().unregisterReceiver(mBluetoothBroadcastReceiver);
            }

            if (!isBluetoothPairing) {
                bluetoothSocket = null;
                System.out.println("无法配对！");
                //callback
                if (mIBluetoothSPPConnectionInterface != null) {
                    mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                }
                return;
            }
        }

        //连接检查
        if (mBluetoothDevice == null) {
            bluetoothSocket = null;
            System.out.println("连接失败，未获取远程设备！");
            //callback
            if (mIBluetoothSPPConnectionInterface != null) {
                mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        // Checks the bond state only when this call started pairing, because a device that was
        // bonded on entry skipped pairing.
        if (isBluetoothPairing) {
            if (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                System.out.println("配对失败！");
                //callback
                if (mIBluetoothSPPConnectionInterface != null) {
                    mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                }
                return;
            }

            System.out.println("配对成功！");
        }

        // Discovery is cancelled before connecting because an ongoing scan slows down socket
        // connects.
        System.out.println("开始Socket连接！");

        //取消扫描
        getBluetoothAdapter().cancelDiscovery();

        //通过socket连接蓝牙
        isCheckingConnectionTimeout = false;
        // The watchdog flag stays false unless this branch runs.
        if (mBluetoothDevice != null && mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            try {
                //检测打印机通信连接是否超时
                isCheckingConnectionTimeout = true;
                // Cancels any watchdog left from an earlier attempt on this instance so it cannot
                // fire into this one.
                if (connectTimeoutTimer != null) {
                    connectTimeoutTimer.cancel();
                }
                connectTimeoutTimer = new Timer();
                // The watchdog fires once after the timeout. If the flag is still set, it clears
                // it and reports false. Later stages see the cleared flag and leave quietly, and
                // the success path clears the flag itself, so a late run returns early. Example:
                // with 10000 ms, a connect that finishes at 3 s has cleared the flag before the
                // task runs.
                connectTimeoutTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if(!isCheckingConnectionTimeout)
                        {
                            return;
                        }

                        isCheckingConnectionTimeout = false;

                        //取消连接
                        System.out.println("打印机连接超时！");
                        if (mIBluetoothSPPConnectionInterface != null) {
                            mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                        }
                    }
                }, getConnectionTimeout());

                //连接SPP通信
                bluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                // connect blocks until it connects or throws. The watchdog does not interrupt it;
                // it only marks the attempt as abandoned.
                bluetoothSocket.connect();
            } catch (Exception e) {
                // The watchdog has already reported false, so the socket is closed without a
                // second report.
                if(!isCheckingConnectionTimeout)
                {
                    //关闭通信
                    doCloseConnect();
                    return;
                }

                String mErrorMessage = e.getMessage();
                System.out.println("创建蓝牙通信失败［SPP_UUID］，原因：" + mErrorMessage);

                if (mErrorMessage != null) {
                    // For printers that IsH50SeriesPrinter does not match, this message is taken
                    // to mean the printer is switched off. The bond is removed only if this call
                    // created it, and false is reported. Matching printers fall through to the
                    // channel retries.
                    if (mErrorMessage.contains("socket might closed or timeout")) {
                        // Lowercasing with Locale.US keeps the name check independent of the
                        // device's locale.
                        if (!ixvodorPrinterManager.IsH50SeriesPrinter(mPrinterName.toLowerCase(Locale.US))) {
                            isCheckingConnectionTimeout = false;

                            //移除打印机配对
                            if (isBluetoothPairing) {
                                //移除配对
                                removeBondedDevice(mBluetoothDevice);
                            }

                            //关闭通信
                            doCloseConnect();
                            System.out.println("打印机未开机！");

                            //callback
                            if (mIBluetoothSPPConnectionInterface != null) {
                                mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                            }
                            return;
                        }
                    }
                }

                // A cancel during the blocking connect ends the attempt here instead of starting
                // the retries.
                if (isStopConnection()) {
                    isCheckingConnectionTimeout = false;

                    //关闭通信
                    doCloseConnect();
                    System.out.println("连接取消！");
                    //callback
                    if (mIBluetoothSPPConnectionInterface != null) {
                        mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                    }
                    return;
                }

                //关闭通信
                BluetoothDevice mDevice = mBluetoothDevice;
                // doCloseConnect also clears mBluetoothDevice and the cached adapter. Saving and
                // restoring the device keeps it available for the channel retries.
                doCloseConnect();
                mBluetoothDevice = mDevice;
            }
        }

        //重试连接蓝牙(通过反射创建SPP连接)
        if (bluetoothSocket == null) {
            // Retries run only when the first attempt left no socket and no stop has been
            // requested.
            if (mBluetoothDevice != null && !isStopConnection()) {
                // Tries channels 1 to 30 with two methods each, up to 60 attempts, all inside the
                // one watchdog window. The loop ends at the first attempt that does not throw.
                for (int i = 1; i < 31; i++) {
                    if (!isCheckingConnectionTimeout) {
                        return;
                    }

                    if (mBluetoothDevice == null) {
                        isCheckingConnectionTimeout = false;
                        bluetoothSocket = null;
                        System.out.println("连接失败，未获取远程设备！");
                        //callback
                        if (mIBluetoothSPPConnectionInterface != null) {
                            mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                        }
                        return;
                    }

                    if (isStopConnection()) {
                        isCheckingConnectionTimeout = false;
                        bluetoothSocket = null;
                        System.out.println("连接取消！");
                        //callback
                        if (mIBluetoothSPPConnectionInterface != null) {
                            mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                        }
                        return;
                    }

                    try {
                        //方法一
                        Method mMethod = mBluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
                        // createRfcommSocket is reached through reflection. A null result still
                        // breaks the loop, leaving bluetoothSocket null, and the connect is later
                        // reported as a failure.
                        bluetoothSocket = (BluetoothSocket) mMethod.invoke(mBluetoothDevice, i);
                        if (bluetoothSocket != null) {
                            //连接
                            bluetoothSocket.connect();
                        }
                        // Reached only when connect returned without throwing, or when no socket
                        // was created.
                        break;
                    } catch (Exception e) {
                        if (!isCheckingConnectionTimeout) {
                            //关闭通信
                            doCloseConnect();
                            return;
                        }

                        String mErrorMessage = e.getMessage();
                        System.out.println("创建蓝牙通信失败［端口" + i + "、Rfcomm］，原因：" + mErrorMessage);

                        if (mErrorMessage != null) {
                            // Uses the same powered-off rule as the first attempt: printers that
                            // IsH50SeriesPrinter does not match stop at once, and matching ones go
                            // on to the next method.
                            if (mErrorMessage.contains("socket might closed or timeout")) {
                                if (!ixvodorPrinterManager.IsH50SeriesPrinter(mPrinterName.toLowerCase(Locale.US))) {
                                    isCheckingConnectionTimeout = false;

                                    //移除打印机配对
                                    if (isBluetoothPairing) {
                                        //移除配对
                                        removeBondedDevice(mBluetoothDevice);
                                    }

                                    //关闭通信
                                    doCloseConnect();
                                    System.out.println("打印机未开机！");

                                    //callback
                                    if (mIBluetoothSPPConnectionInterface != null) {
                                        mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                                    }
                                    return;
                                }
                            }
                        }

                        if (isStopConnection()) {
                            isCheckingConnectionTimeout = false;

                            //关闭通信
                            doCloseConnect();
                            System.out.println("连接取消！");
                            //callback
                            if (mIBluetoothSPPConnectionInterface != null) {
                                mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                            }
                            return;
                        }
                    }

                    try {
                        //方法二
                        Method mMethod = mBluetoothDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                        bluetoothSocket = (BluetoothSocket) mMethod.invoke(mBluetoothDevice, i);
                        if (bluetoothSocket != null) {
                            //连接
                            bluetoothSocket.connect();
                        }
                        // Ends the retries on the first insecure connect that returns normally.
                        break;
                    } catch (Exception e) {
                        if (!isCheckingConnectionTimeout) {
                            //关闭通信
                            doCloseConnect();
                            return;
                        }

                        String mErrorMessage = e.getMessage();
                        System.out.println("创建蓝牙通信失败［端口" + i + "、Insecure］，原因：" + e.getMessage());

                        if (mErrorMessage != null) {
                            if (mErrorMessage.contains("socket might closed or timeout")) {
                                if (!ixvodorPrinterManager.IsH50SeriesPrinter(mPrinterName.toLowerCase(Locale.US))) {
                                    isCheckingConnectionTimeout = false;

                                    //移除打印机配对
                                    if (isBluetoothPairing) {
                                        //移除配对
                                        removeBondedDevice(mBluetoothDevice);
                                    }

                                    //关闭通信
                                    doCloseConnect();
                                    System.out.println("打印机未开机！");

                                    //callback
                                    if (mIBluetoothSPPConnectionInterface != null) {
                                        mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                                    }
                                    return;
                                }
                            }
                        }

                        if (isStopConnection()) {
                            isCheckingConnectionTimeout = false;

                            //关闭通信
                            doCloseConnect();
                            System.out.println("连接取消！");
                            //callback
                            if (mIBluetoothSPPConnectionInterface != null) {
                                mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(false);
                            }
                            return;
                        }
                    }

                    //关闭通信
                    BluetoothDevice mDevice = mBluetoothDevice;
                    // The same save and restore as after the first attempt keeps the device for
                    // the next channel number.
                    doCloseConnect();
                    mBluetoothDevice = mDevice;
                }
            }
        }

        // The watchdog already reported failure, so nothing more is reported here.
        if (bluetoothSocket != null && !isCheckingConnectionTimeout) {
            //关闭通信
            doCloseConnect();
            return;
        }

        //发送、接收流对象
        boolean isSuccess = false;
        // Success needs a connected socket and both streams. A socket left unconnected by a
        // null-socket break lands in the else branch.
        if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
            try {
                outStream = bluetoothSocket.getOutputStream();
                inStream = bluetoothSocket.getInputStream();
                // The name is published only here, together with live streams, so getPrinterName
                // reads "" until a connection succeeds.
                printerName = mPrinterName;
                if (printerName == null) {
                    System.out.println("获取打印机名失败！");
                } else {
                    if (inStream != null && outStream != null) {
                        System.out.println("连接Socket成功！");
                        isSuccess = true;
                    } else {
                        System.out.println("获取读/写流对象失败！");
                    }
                }
            } catch (Exception e) {
                System.out.println("获取读/写流对象失败，原因：" + e.getMessage());
            }
        } else {
            System.out.println("连接Socket失败！");
        }
        // Clearing the flag before the final report makes a pending watchdog run return without
        // reporting.
        isCheckingConnectionTimeout = false;

        //callback
        if (mIBluetoothSPPConnectionInterface != null) {
            // This is the final report for a connect that got this far, and the only one that can
            // be true.
            mIBluetoothSPPConnectionInterface.OnBluetoothConnectOver(isSuccess);
        }
    }

    /**
     * 蓝牙移除配对
     * @param mBluetoothDevice:蓝牙设备
     */
    private synchronized void removeBondedDevice(BluetoothDevice mBluetoothDevice) {
        // Walks the bonded set and removes the first entry whose name equals the target's and that
        // IsIxvodorPrinter accepts. A null target matches any named entry, so the first accepted
        // printer is unbonded.
        Set<BluetoothDevice> pairedDevices = getBluetoothAdapter().getBondedDevices();
        if (pairedDevices == null) {
            return;
        }

        Iterator<BluetoothDevice> pairedIterator = pairedDevices.iterator();
        // The loop is bounded by the set size and advances the iterator once per pass.
        for (int i = 0; i < pairedDevices.size(); i++) {
            BluetoothDevice xdevice = (BluetoothDevice) pairedIterator.next();
            if (xdevice != null && xdevice.getName() != null) {
                if (mBluetoothDevice == null || xdevice.getName().equals(mBluetoothDevice.getName())) {
                    if (ixvodorPrinterManager.IsIxvodorPrinter(xdevice.getName())) {
                        //移除配对
                        try {
                            // removeBond is called through reflection. A failure is only printed,
                            // and the loop still stops after the first matching entry.
                            Method mMethod = BluetoothDevice.class.getMethod("removeBond");
                            mMethod.invoke(xdevice);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * 蓝牙设备创建配对
     * @param mBluetoothDevice:蓝牙设备
     * @return:配对状态
     */
    private synchronized boolean createBondedDevice(BluetoothDevice mBluetoothDevice) {
        // On KITKAT and later the public createBond is called. Earlier releases use reflection,
        // where a null result makes requireNonNull throw; that is caught, and false is returned.
        boolean isSuccess = false;

        //获取SDK版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            isSuccess = mBluetoothDevice.createBond();
        } else {
            try {
                Method mMethod = BluetoothDevice.class.getMethod("createBond");
                Object obj = mMethod.invoke(mBluetoothDevice);
                isSuccess = Boolean.parseBoolean(Objects.requireNonNull(obj).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isSuccess;
    }

    /**
     * Bound to the main looper, so the delayed cancel report runs on the UI thread. Other reports
     * come from the worker thread or the watchdog's Timer thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * OnBluetoothConnectStart fires on the caller's thread. OnBluetoothConnectOver can arrive on
     * the worker thread, the Timer thread or the main thread.
     */
    public interface IBluetoothSPPConnectionInterface {
        //OnBluetoothConnectStart:蓝牙设备开始连接
        void OnBluetoothConnectStart();

        //OnBluetoothConnectOver:蓝牙设备连接结束
        //isSuccess:连接是否有效
        void OnBluetoothConnectOver(boolean isSuccess);
    }

    /**
     * 关闭连接
     */
    public void doCloseConnect() {
        //蓝牙适配器
        if (mBluetoothAdapter != null) {
            // Clearing the cached adapter makes the next getBluetoothAdapter call fetch it again.
            mBluetoothAdapter = null;
        }

        //蓝牙设备
        if (mBluetoothDevice != null) {
            mBluetoothDevice = null;
        }

        //输入流
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            inStream = null;
        }

        //输出流
        if (outStream != null) {
            try {
                // The output stream is flushed before closing so buffered bytes are sent. An
                // exception is only printed, and the field is nulled either way.
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            outStream = null;
        }

        //Socket连接
        if (bluetoothSocket != null) {
            try {
                // The socket is closed after both streams. A close failure is printed, and the
                // field is still cleared.
                bluetoothSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The name is then cleared and the stop flag reset to false, so a cancel requested
            // earlier does not carry into the next connect. Resetting to false schedules no
            // callback.
            bluetoothSocket = null;
        }

        //打印机名称置空
        printerName = "";

        //取消连接标志
        setStopConnection(false);
    }

    /**
     * 打开蓝牙设备
     */
    public void doOpenBluetooth() {
        // Returns silently when there is no adapter or Bluetooth is already on. A failure to turn
        // it on is only logged, so callers re-check isEnabled themselves.
        if (getBluetoothAdapter() == null) {
            return;
        }

        try {
            if (getBluetoothAdapter().isEnabled()) {
                //蓝牙已开启
                return;
            }

            //开启蓝牙
            System.out.println("启动蓝牙设备！");
            if (getBluetoothAdapter().enable()) {
                boolean isSuccess = true;

                //等待蓝牙开启
                Date mDate = new Date();
                while (!getBluetoothAdapter().isEnabled()) {
                    Date dt = new Date();
                    // The elapsed time is compared in whole seconds: at 5999 ms, 5999/1000 = 5,
                    // which is not above 5; at 6000 ms, 6 > 5. With 500 ms polls the wait ends
                    // after about 6 s.
                    if ((dt.getTime() - mDate.getTime()) / 1000 > 5) {
                        isSuccess = false;
                        break;
                    }

                    //延时
                    try {
                        // Checks isEnabled every 500 ms.
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isSuccess) {
                    //蓝牙开启超时
                    System.out.println("启动蓝牙设备失败======>超时！");
                }
            } else {
                System.out.println("启动蓝牙设备失败！");
            }
        } catch (Exception e) {
            System.out.println("启动蓝牙设备失败，原因：" + e.getMessage());
        }
    }

    /**
     * 关闭蓝牙设备
     */
    public void doCloseBluetooth() {
        // getBluetoothAdapter fills the cached field, so mBluetoothAdapter is not null on the next
        // line.
        if (getBluetoothAdapter() == null) {
            return;
        }
        mBluetoothAdapter.disable();
    }

}
