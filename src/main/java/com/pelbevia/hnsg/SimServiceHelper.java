/*
 * Binds to a remote SIM service in another app through AIDL and runs serial-number reads and card
 * writes on it, reporting each outcome through CallBack. Binding is asynchronous: onCreate or
 * onResume starts it, and the ServiceConnection stores the driver on connect and clears it on
 * disconnect. readSn and writeCard retry through the handler until the driver exists, and
 * onDestroy cancels pending retries and unbinds.
 */
package com.pelbevia.hnsg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.cmos.smrzdevice.aidl.ISimDriver;
import com.cmos.smrzdevice.aidl.Response;

public class SimServiceHelper {

    private Context context;

    private ISimDriver simDriver;

    private CallBack callBack;

    /**
     * new Handler() attaches to the Looper of the thread that constructs the helper, and the
     * retries run on that thread; constructing it on a thread without a Looper throws.
     */
    private Handler handler = new Handler();

    public SimServiceHelper(Context context, CallBack callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    public void onCreate() {
        initRemoteService();
    }

    public void onResume() {
        if (null == simDriver) {
            // 启动远程实例
            initRemoteService();
        }
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound;
            // catching it lets onDestroy run more than once.
            context.getApplicationContext().unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        simDriver = null;
    }

    /**
     * 读取sn
     */
    public void readSn() {
        if (null != simDriver) {
            try {
                // This is a synchronous binder call into the other process; a RemoteException is
                // reported as a failed read.
                Response response = simDriver.readSn();
                callBack.onSnRead(response.isSuccess(), response.getMessage());
            } catch (RemoteException e) {
                e.printStackTrace();
                callBack.onSnRead(false, "读取sn失败");
            }
        } else {
            // Without a driver, the read is retried every 600 ms with no limit, until the service
            // connects or onDestroy removes the pending retry.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readSn();
                }
            }, 600);
        }
    }

    /**
     * 写入解析到物联sim卡的数据
     *
     * @param iotParam
     */
    public void writeCard(String iotParam) {
        if (null != simDriver) {
            try {
                Response response = simDriver.write(iotParam);
                callBack.onSimDataWrite(response.isSuccess(), response.getMessage());
            } catch (RemoteException e) {
                e.printStackTrace();
                callBack.onSimDataWrite(false, "读取sn失败");
            }
        } else {
            // The write is retried every 800 ms, with iotParam captured, until a driver is
            // available.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeCard(iotParam);
                }
            }, 800);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            printLog("service disconnect!!!");
            // Clearing the driver makes later calls wait and retry instead of using a dead binder.
            simDriver = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            simDriver = ISimDriver.Stub.asInterface(service);
            printLog("service connected!!!!");
        }
    };

    /**
     * 初始化远程实例
     */
    private void initRemoteService() {
        printLog("start service ");
        Intent intent = new Intent();
        intent.setAction("com.cmos.smrz.sim");
        intent.setPackage("com.asiainfo.cm10085");
        // Binding through the application context keeps the connection independent of any
        // activity; BIND_AUTO_CREATE starts the service if it is not already running.
        context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    interface CallBack {
        void onSnRead(boolean b, String sn);

        void onSimDataWrite(boolean b, String s);
    }


    void printLog(String msg) {
        Log.e("krik", msg + "");
    }

}
