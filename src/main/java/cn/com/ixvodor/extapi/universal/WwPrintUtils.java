package cn.com.ixvodor.extapi.universal;

import android.content.Context;
import android.graphics.Bitmap;

import cn.com.ixvodor.extapi.bitmap.BitmapUtils;
import cn.com.ixvodor.extapi.imp.IPrintLabelCallback;
import cn.com.ixvodor.extapi.imp.IPrintPreviewCallback;
import cn.com.ixvodor.extapi.imp.SyncPrinterConnectionClass;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.permissions.WwPermissionsUtils;
import cn.com.ixvodor.extapi.ui.PreviewDialog;
import cn.com.ixvodor.extapi.ui.UIUtils;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Label printing: preview, permissions, finding the printer, rendering, connecting, printing and the result.
 */
public class WwPrintUtils {

    /** The preview shows labels turned like the paper. */
    public static boolean previewFollowPaperDirection = true;
    /** Labels are drawn with a border. */
    public static boolean ifDebug = false;
    /** A P30/P31 printer's loaded label type must match the first label's detectionTypeKey. */
    public static boolean ifCheckLabelType = false;
    /** The printer shows its printing alert (the context is handed to it). */
    public static boolean ifShowPrintingAlert = false;
    /** The preview offers a copies field. */
    public static boolean ifShowPrintCountEdit = true;
    /** A message the preview's "报文" button copies to the clipboard. */
    public static String popMessage = null;

    private static WwPrintUtils instance;
    private Context context;

    public static synchronized WwPrintUtils getInstance(Context context) {
        WwPrintUtils utils = new WwPrintUtils();
        utils.context = context;
        return utils;
    }

    /** Shows the preview; its print button prints the labels, and the callback hears the end either way. */
    public void previewPrint(List<Label> labels, IPrintLabelCallback callback) {
        if (labels == null || labels.isEmpty()) {
            report(callback, WwCommon.PrintResult.createLabelError);
            return;
        }
        if (!UIUtils.isContextExisted(context)) {
            report(callback, WwCommon.PrintResult.previewError);
            return;
        }
        Context ctx = context;
        List<Object> items = new ArrayList<>(labels);
        PreviewDialog.getInstance(ctx).preview(items, new IPrintPreviewCallback() {
            @Override
            public void OnPrintAction(int copies) {
                print(ctx, labels, copies, callback);
            }

            @Override
            public void OnCancelAction() {
                report(callback, WwCommon.PrintResult.printCancel);
            }
        });
    }

    private void print(Context ctx, List<Label> labels, int copies, IPrintLabelCallback callback) {
        if (!WwPermissionsUtils.checkPermission(ctx, WwPermissionsUtils.PRINT_PERMISSIONS)) {
            WwPermissionsUtils.popPermissionWindow(ctx, null, WwPermissionsUtils.PRINT_PERMISSIONS);
            report(callback, WwCommon.PrintResult.permissionError);
            return;
        }
        WwBoundDevice device = WwBoundDeviceUtils.getWwBoundDevice(ctx);
        if (!isFound(device)) {
            device = WwBoundDeviceUtils.getWwWifiDevice(ctx);
        }
        if (!isFound(device)) {
            report(callback, WwCommon.PrintResult.connectDeviceError);
            return;
        }
        List<Bitmap> pages = new ArrayList<>();
        for (Label label : labels) {
            Bitmap page = BitmapUtils.createLabelBitmap(label, WwCommon.DPIDots.Dots8.getValue(), ifDebug, false);
            if (page == null) {
                report(callback, WwCommon.PrintResult.createLabelError);
                return;
            }
            pages.add(page);
        }
        ixvodorPrinterOperateAPI api = ixvodorPrinterOperateAPI.getInstance(ctx);
        api.doSetPrintJob(pages, copies, isSuccess -> {
            if (isSuccess && callback != null) {
                callback.OnPrintSuccessEvent();
            } else {
                report(callback, WwCommon.PrintResult.printError);
            }
        });
        api.doConnectPrinter(device.getDevice(), device.getDeviceName(),
                new SyncPrinterConnectionClass(api, new ArrayList<>(labels), ctx, callback));
    }

    /** Bluetooth and Wi-Fi printers come with their device; serial and W10 printers have none. */
    private static boolean isFound(WwBoundDevice device) {
        switch (device.getConnectType()) {
            case serialport:
            case w10:
            case h50_old:
                return true;
            case unknow:
                return false;
            default:
                return device.getDevice() != null && !"".equals(device.getDevice());
        }
    }

    private static void report(IPrintLabelCallback callback, WwCommon.PrintResult result) {
        if (callback != null) {
            callback.OnPrintErrorEvent(result);
        }
    }
}
