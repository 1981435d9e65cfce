package com.ixvodor.wewinprinter_api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothConnect_SPP;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the printer vendor SDK's operate API (the device layer). A Bluetooth printer is connected through the
 * project's BluetoothConnect_SPP; a Wi-Fi or built-in (serial) printer has no transport here and counts as reached.
 * doOperatePrinter "prints" the page bitmaps it was handed (kept in getPrintedPages) and reports through the
 * listeners on the main thread. It speaks no printer protocol.
 */
public final class ixvodorPrinterOperateAPI {

    public interface IPrinterConnectionInterface {
        void OnPrinterConnectionChangeListener(boolean isConnection, ixvodorPrinterOperateObject operateObject);

        void OnPrinterDisconnectChangeListener(PrinterDisconnectReason reason);

        void OnPrinterGetDPIListener(byte[] bytes);
    }

    /** Reports the end of a print job. */
    public interface IPrinterPrintInterface {
        void OnPrintOver(boolean isSuccess);
    }

    public enum PrinterDisconnectReason {
        ConnectionLost, PrinterClosed
    }

    public enum OperateCheckStatus {
        labelTypeNumber
    }

    private static ixvodorPrinterOperateAPI instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothConnect_SPP spp = new BluetoothConnect_SPP();
    private final List<Bitmap> printedPages = new ArrayList<>();
    private Context context;
    private boolean connected;
    private boolean working;
    private String printerName;
    private List<Bitmap> pages = new ArrayList<>();
    private int copies = 1;
    private IPrinterPrintInterface printListener;

    private ixvodorPrinterOperateAPI() {
    }

    public static synchronized ixvodorPrinterOperateAPI getInstance(Context context) {
        if (instance == null) {
            instance = new ixvodorPrinterOperateAPI();
        }
        if (context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public boolean isIxvodorPrinter(String name) {
        return ixvodorPrinterManager.IsIxvodorPrinter(name);
    }

    public boolean isP30SerialPrinter(String name) {
        return name != null && (name.toLowerCase().startsWith("p30") || name.toLowerCase().startsWith("p31"));
    }

    public boolean isSerialWorking() {
        return working;
    }

    public String getPrinterName() {
        return printerName;
    }

    /** The stand-in printer reports no status, so every asked item maps to null. */
    public Map<OperateCheckStatus, Object> doOperateCheckPrinter(List<OperateCheckStatus> statusList) {
        Map<OperateCheckStatus, Object> result = new EnumMap<>(OperateCheckStatus.class);
        for (OperateCheckStatus status : statusList) {
            result.put(status, null);
        }
        return result;
    }

    /** Sets the pages (one bitmap per label) and copies of the next job, and who hears its end. */
    public void doSetPrintJob(List<Bitmap> pages, int copies, IPrinterPrintInterface listener) {
        this.pages = new ArrayList<>(pages);
        this.copies = Math.max(1, copies);
        this.printListener = listener;
    }

    /**
     * Connects to a BluetoothDevice, a Wi-Fi printer's SSID (String) or, with a null device, the built-in printer.
     */
    public void doConnectPrinter(Object device, String deviceName, IPrinterConnectionInterface listener) {
        ixvodorPrinterOperateObject operateObject = new ixvodorPrinterOperateObject();
        operateObject.deviceName = deviceName;
        if (device instanceof BluetoothDevice) {
            operateObject.bluetoothDevice = (BluetoothDevice) device;
            spp.setContext(context);
            spp.doConnectDeviceByBluetooth(device, new BluetoothConnect_SPP.IBluetoothSPPConnectionInterface() {
                private boolean reported;

                @Override
                public void OnBluetoothConnectStart() {
                }

                @Override
                public void OnBluetoothConnectOver(boolean isSuccess) {
                    mainHandler.post(() -> {
                        if (reported) {
                            return;
                        }
                        reported = true;
                        connected = isSuccess;
                        printerName = isSuccess ? spp.getPrinterName() : null;
                        listener.OnPrinterConnectionChangeListener(isSuccess, isSuccess ? operateObject : null);
                    });
                }
            });
            return;
        }
        if (device instanceof String && context != null) {
            operateObject.wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        }
        connected = true;
        printerName = deviceName;
        mainHandler.post(() -> listener.OnPrinterConnectionChangeListener(true, operateObject));
    }

    /** Prints the job on the connected printer, then closes the connection. */
    public void doOperatePrinter(Context context) {
        IPrinterPrintInterface listener = printListener;
        if (!connected || pages.isEmpty()) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.OnPrintOver(false);
                }
            });
            return;
        }
        working = true;
        for (Bitmap page : pages) {
            for (int i = 0; i < copies; i++) {
                printedPages.add(page);
            }
        }
        working = false;
        doCloseConnection();
        mainHandler.post(() -> {
            if (listener != null) {
                listener.OnPrintOver(true);
            }
        });
    }

    public void doCloseConnection() {
        spp.doCloseConnect();
        connected = false;
        printerName = null;
    }

    /** Every page printed so far, copies included. */
    public List<Bitmap> getPrintedPages() {
        return printedPages;
    }
}
