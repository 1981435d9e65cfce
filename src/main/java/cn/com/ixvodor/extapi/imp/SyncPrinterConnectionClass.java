/*
 * Turns printer connection events into print actions: when a connection succeeds it can check that
 * the printer's loaded label type matches the first Label in the list, then starts printing
 * through the operate API, and it reports failures and disconnects as error events on an
 * IPrintLabelCallback. When built with a forwarding connection listener instead, each event is
 * passed on to that listener. While connecting, a non-cancelable progress dialog is shown on the
 * main thread, and the connection callback dismisses it. The hasConnected flag, shared by the two
 * connection callbacks, decides which of them reports a connect error.
 */
package cn.com.ixvodor.extapi.imp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.ui.AlertDialogUtils;
import cn.com.ixvodor.extapi.ui.AsyncProgressDialog;
import cn.com.ixvodor.extapi.ui.UIUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;
import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateObject;

import java.util.ArrayList;
import java.util.List;

public final class SyncPrinterConnectionClass implements ixvodorPrinterOperateAPI.IPrinterConnectionInterface
{
    private ixvodorPrinterOperateAPI operateApi =null;
    private Context context=null;

    private ProgressDialog progressDialog=null;
    private CountDownTimer countTimer=null;
    /**
     * When non-null, each connection event is forwarded here and all print handling in this class
     * is skipped.
     */
    private ixvodorPrinterOperateAPI.IPrinterConnectionInterface mIPrinterConnectionInterface=null;
    /**
     * Receives error results; an instance of SyncPrintLabelCallbackClass selects the synchronous
     * path, which shows no dialogs and calls doOperatePrinter on the callback thread.
     */
    private IPrintLabelCallback mIPrintLabelCallback=null;
    /**
     * Only the first element is consulted, and only if it is a Label, for the label-type check.
     */
    private List<Object> printLabelList=null;

    /**
     * Set on a successful connection with a non-null operate object and cleared whenever a
     * connection-false event arrives.
     */
    private boolean hasConnected=false;//判断是否已经连上过

    /**
     * Print-mode constructor: the connecting dialog is shown only when the context is still usable
     * and the callback is not the synchronous kind, so synchronous callers get no UI.
     */
    public SyncPrinterConnectionClass(ixvodorPrinterOperateAPI operateApi,List<Object> printLabelList,Context context, IPrintLabelCallback mIPrintLabelCallback)
    {
        this.operateApi=operateApi;
        this.context=context;
        this.mIPrintLabelCallback=mIPrintLabelCallback;
        this.printLabelList=printLabelList;

        if(UIUtils.isContextExisted(context)&&!(this.mIPrintLabelCallback instanceof SyncPrintLabelCallbackClass))
        {
            Runnable showConnectingDialog=new Runnable()
            {
                @Override
                public void run()
                {
                    progressDialog = AsyncProgressDialog.initProcessDialog(SyncPrinterConnectionClass.this.context, "连接打印机...");
                    progressDialog.setCancelable(false);

                    // After 3000 ms the dialog becomes cancelable, so the user is not stuck if no
                    // connection event arrives; the 1000 ms ticks do nothing.
                    countTimer= new CountDownTimer(3000,1000)
                    {
                        @Override
                        public void onTick(long l)
                        {

                        }

                        @Override
                        public void onFinish() {
                            progressDialog.setCancelable(true);
                            ToastUtils.show("进度框弹出超时，可手动取消");
                        }
                    }.start();

                    progressDialog.show();
                }
            };

            // Dialogs must be created on the main thread, so callers on other threads post the
            // runnable instead of running it inline.
            if (Looper.myLooper() != Looper.getMainLooper())
                new Handler(Looper.getMainLooper()).post(showConnectingDialog);
            else
                showConnectingDialog.run();
        }
    }

    /**
     * Forwarding constructor: no print callback is set, so the instanceof test always passes and
     * the dialog depends only on the context.
     */
    public SyncPrinterConnectionClass(ixvodorPrinterOperateAPI operateApi,Context context, ixvodorPrinterOperateAPI.IPrinterConnectionInterface mIPrinterConnectionInterface)
    {
        this.operateApi=operateApi;
        this.context=context;
        this.mIPrinterConnectionInterface=mIPrinterConnectionInterface;

        if(UIUtils.isContextExisted(context)&&!(this.mIPrintLabelCallback instanceof SyncPrintLabelCallbackClass))
        {
            Runnable showConnectingDialog=new Runnable()
            {
                @Override
                public void run()
                {
                    progressDialog = AsyncProgressDialog.initProcessDialog(SyncPrinterConnectionClass.this.context, "连接打印机...");
                    progressDialog.setCancelable(false);

                    countTimer= new CountDownTimer(3000,1000)
                    {
                        @Override
                        public void onTick(long l)
                        {

                        }

                        @Override
                        public void onFinish() {
                            progressDialog.setCancelable(true);
                            ToastUtils.show("进度框弹出超时，可手动取消");
                        }
                    }.start();

                    progressDialog.show();
                }
            };

            if (Looper.myLooper() != Looper.getMainLooper())
                new Handler(Looper.getMainLooper()).post(showConnectingDialog);
            else
                showConnectingDialog.run();
        }
    }

    @Override
    public void OnPrinterConnectionChangeListener(boolean isConnection, ixvodorPrinterOperateObject mIxvodorPrinterOperateObject)
    {
        // The timer is created in the same runnable as the dialog, so a non-null dialog means
        // countTimer is also set.
        if(progressDialog!=null&&progressDialog.isShowing()&&UIUtils.isContextExisted(context)&&!(this.mIPrintLabelCallback instanceof SyncPrintLabelCallbackClass))
        {
            progressDialog.dismiss();
            countTimer.cancel();
        }

        // Forwarding mode ends here, after the dialog has been dismissed.
        if(this.mIPrinterConnectionInterface!=null)
        {
            this.mIPrinterConnectionInterface.OnPrinterConnectionChangeListener(isConnection,mIxvodorPrinterOperateObject);
            return;
        }


        if(isConnection)
        {
            // If the printer reports a serial job still working, the new connection is closed and
            // printingError is reported without printing.
            if(operateApi.isSerialWorking())
            {
                operateApi.doCloseConnection();
                if(mIPrintLabelCallback!=null)
                    mIPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.printingError);

                return;
            }

            if(mIxvodorPrinterOperateObject!=null)
            {
                hasConnected=true;

                // The toast names the link by WiFi SSID, else Bluetooth device name, else the
                // generic device name, whichever is checked first and non-null.
                if(mIxvodorPrinterOperateObject.wifiInfo!=null)
                    ToastUtils.show("WIFI连接("+mIxvodorPrinterOperateObject.wifiInfo.getSSID()+")成功");
                else if(mIxvodorPrinterOperateObject.bluetoothDevice!=null)
                    ToastUtils.show("蓝牙连接("+mIxvodorPrinterOperateObject.bluetoothDevice.getName()+")成功");
                else
                    ToastUtils.show("连接("+mIxvodorPrinterOperateObject.deviceName+")成功");
            }

            if(printLabelList!=null&&printLabelList.size()>0)
            {
                if(printLabelList.get(0) instanceof Label)
                {
                    Label label=(Label)printLabelList.get(0);

                    String printerName=operateApi.getPrinterName();
                    // Lower-cased, with null mapped to empty, before the P30-series test.
                    printerName = printerName == null ? "" : printerName.toLowerCase();

                    //检测打印机中的标签类型是否与第一张标签一致
                    if(WwPrintUtils.ifCheckLabelType&&operateApi.isP30SerialPrinter(printerName))
                    {
                        List<ixvodorPrinterOperateAPI.OperateCheckStatus> checkStatusList = new ArrayList<>();
                        checkStatusList.add(ixvodorPrinterOperateAPI.OperateCheckStatus.labelTypeNumber);
                        // Only labelTypeNumber is queried, and its entry in the returned map is
                        // compared with the label's detectionTypeKey.
                        Object resultObj = operateApi.doOperateCheckPrinter(checkStatusList).get(ixvodorPrinterOperateAPI.OperateCheckStatus.labelTypeNumber);

                        // A non-String result, including null, counts as a mismatch, as does any
                        // String not equal to detectionTypeKey.
                        if (!(resultObj instanceof String)||!resultObj.equals(label.detectionTypeKey))
                        {
                            System.out.println(resultObj);

                            // Without a context no dialog can be shown, so this route just reports
                            // labelTypeError.
                            if(mIPrintLabelCallback instanceof SyncPrintLabelCallbackClass||context==null)//同步方式
                            {
                                if(mIPrintLabelCallback!=null)
                                    mIPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.labelTypeError);
                            }
                            else//异步方式
                            {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        // Continue prints anyway and cancel reports
                                        // labelTypeError; the method returns right after posting
                                        // this, so printing starts only from the dialog.
                                        AlertDialogUtils.showAlertDialog(context, "提示", "标签不匹配，是否继续打印？", "继续", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if(WwPrintUtils.ifShowPrintingAlert)
                                                    operateApi.doOperatePrinter(context);
                                                else
                                                    operateApi.doOperatePrinter(null);
                                            }
                                        }, "取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if(mIPrintLabelCallback!=null)
                                                    mIPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.labelTypeError);
                                            }
                                        });
                                    }
                                });
                            }

                            return;
                        }
                    }
                }
            }

            // Synchronous callers print on the calling thread, others post printing to the main
            // thread; in both cases context is passed only when ifShowPrintingAlert is set,
            // otherwise null.
            if(mIPrintLabelCallback instanceof SyncPrintLabelCallbackClass)//同步方式
            {
                if(WwPrintUtils.ifShowPrintingAlert)
                    operateApi.doOperatePrinter(context);
                else
                    operateApi.doOperatePrinter(null);
            }
            else//异步方式
            {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if(WwPrintUtils.ifShowPrintingAlert)
                            operateApi.doOperatePrinter(context);
                        else
                            operateApi.doOperatePrinter(null);
                    }
                });
            }
        }
        else
        {
            // A false event before any success is reported as connectError; after a success it is
            // not reported here, only reset, while OnPrinterDisconnectChangeListener reports
            // connectError as long as hasConnected is still true.
            if(mIPrintLabelCallback!=null&&!hasConnected)
                mIPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.connectError);

            hasConnected=false;
        }
    }

    @Override
    public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason mPrinterDisconnectReason)
    {
        if(this.mIPrinterConnectionInterface!=null)
        {
            this.mIPrinterConnectionInterface.OnPrinterDisconnectChangeListener(mPrinterDisconnectReason);
            return;
        }

        // Reports only for a link that had connected; failures before that are reported by the
        // connection callback.
        if(mIPrintLabelCallback!=null&&hasConnected)
            mIPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.connectError);

        ToastUtils.show("连接断开，原因:" + mPrinterDisconnectReason);

        // Dismissed after the error report and toast, under the same conditions as in the
        // connection callback.
        if(progressDialog!=null&&progressDialog.isShowing()&&UIUtils.isContextExisted(context)&&!(this.mIPrintLabelCallback instanceof SyncPrintLabelCallbackClass))
        {
            progressDialog.dismiss();
            countTimer.cancel();
        }
    }

    @Override
    public void OnPrinterGetDPIListener(byte[] mBytes)
    {
        // DPI data is used only in forwarding mode and otherwise ignored.
        if(this.mIPrinterConnectionInterface!=null)
        {
            this.mIPrinterConnectionInterface.OnPrinterGetDPIListener(mBytes);
        }
    }
}
