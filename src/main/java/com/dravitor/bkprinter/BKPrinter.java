/*
 * Drives label printing through one shared LPAPI instance. printLabel stores the caller's
 * callback, and parseXml turns the XML into PrintData objects. Then either doPrint connects to the
 * current printer and sends each label's bitmaps, or showPreview opens a dialog whose Print button
 * calls doPrint. Progress events reach the LPAPI callback created in init and become PrintResult
 * values for the stored callback. All state is static and shared: the API object, the chosen
 * printer name, the callback and the printNum/currPrintNum counters. Success events from the
 * running job advance the counters that parseXml set.
 */
package com.dravitor.bkprinter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dothantech.data.DzTagObject;
import com.dothantech.lpapi.LPAPI;
import com.dothantech.printer.IDzPrinter;

import java.util.ArrayList;
import java.util.List;

public class BKPrinter {

    public static final boolean DEBUG = false;

    /**
     * Semicolon-separated model patterns handed to IDzPrinter.Factory.isPrinterSupported. A
     * printer whose shown name is not accepted against them is skipped by connect and left out of
     * getSupportedPrinters, and so out of the preview spinner.
     */
    public static final String SUPPORT_TYPE = "^S100;^S200;^S600;^S800;"
                                            + "^BK200;^BK210;^BK400;^BK410;"
                                            + "^SE100;^SE500;^SE900;"
                                            + "^.*00782403$"
                                            ;

    /**
     * Offsets added to every x and y coordinate drawn by the PrintData templates, in the same
     * units as those coordinates; at zero they shift nothing.
     */
    public static final double offsetX = 0;
    public static final double offsetY = 0;

    /**
     * printNum is set by parseXml to the number of Print tags printed, and currPrintNum counts
     * Success events. OK is sent only when the two become equal, for example on the third Success
     * when printNum is 3. Both are then reset to zero.
     */
    private static int printNum;
    private static int currPrintNum;

    /** 返回的结果 */
    public enum PrintResult {
        OK,                     // 打印成功
        ParamError,             // 参数错误
        NoPrinter,              // 未检测到打印机
        NoSupportedPrinter,     // 未检测到可用打印机
        ConnectFailed,          // 打印机连接失败
        NotSupportedLabel,      // 不支持的标签类型
        PrintFailed,            // 打印失败
        ConnectSuccess,         // 打印机连接成功
        ShowPreview,            // 预览标签
        StartPrint,             // 开始打印
    }

    /**
     * Results go to the callback stored by the most recent printLabel call; before any printLabel
     * call they are dropped.
     */
    private static void onPrintComplete(PrintResult result) {
        if (sPrintCallback != null) {
            sPrintCallback.onComplete(result);
        }
    }

    /**
     * OK has no case of its own and falls to the default branch, so it yields the success text.
     */
    public static String getResultInfo(PrintResult printResult) {
        switch (printResult) {
            case ParamError:
                return "参数错误";
            case NoPrinter:
                return "未检测到打印机";
            case NoSupportedPrinter:
                return "未检测到可用打印机";
            case ConnectFailed:
                return "打印机连接失败";
            case NotSupportedLabel:
                return "不支持的标签类型";
            case PrintFailed:
                return "打印失败";
            case ConnectSuccess:
                return "打印机连接成功";
            case ShowPreview:
                return "预览标签";
            case StartPrint:
                return "开始打印";
            default:
                return "打印成功";
        }
    }

    /** 打印结果异步回调接口 */
    public interface IPrintCallback {
        /**
         * 打印结果异步回调接口。
         * @param result 表示开始连接打印机、连接成功或失败，
         */
        void onComplete(PrintResult result);
    }

    /**
     * Each printLabel call replaces this callback, so events from a job still running are reported
     * to whichever callback was registered last.
     */
    private static IPrintCallback sPrintCallback;

    // 标签打印及预览对象
    private static LPAPI api;
    /**
     * Creates the LPAPI instance on the first call and returns that same instance afterwards. Its
     * callback maps print progress to results: StartCopy reports StartPrint, Failed reports
     * PrintFailed, and Success only counts until it reaches printNum. Other progress values are
     * ignored. After creating the instance, it opens the first supported printer if one is found.
     */
    public static LPAPI init() {
        if (api == null) {
            api = LPAPI.Factory.createInstance(new LPAPI.Callback() {
                @Override
                public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
                }

                @Override
                public void onPrintProgress(IDzPrinter.PrinterAddress address, Object bitmap, IDzPrinter.PrintProgress progress, Object addInfo) {
                    switch (progress) {
                        case StartCopy:
                            onPrintComplete(PrintResult.StartPrint);
                            break;
                        // If printNum is zero when a Success arrives, currPrintNum becomes 1 and
                        // never equals it. No OK is then sent until parseXml resets both counters.
                        case Success:
                            currPrintNum++;
                            if (currPrintNum == printNum) {
                                printNum = 0;
                                currPrintNum = 0;
                                Log.i("Message", "Print successful");
                                // 显示打印成功
                                onPrintComplete(PrintResult.OK);
                            }
                            break;
                        case Failed:
                            onPrintComplete(PrintResult.PrintFailed);
                            break;
                    }
                }

                @Override
                public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info) {
                }

                @Override
                public void onProgressInfo(IDzPrinter.ProgressInfo info, Object addInfo) {
                }
            });
            // api is assigned before this point, so the nested api() calls in getCurrPrinter and
            // below return this instance instead of creating another.
            String currPrinter = getCurrPrinter();
            if (!TextUtils.isEmpty(currPrinter)) {
                api().openPrinter(currPrinter);
            }
        }
        return api;
    }
    /**
     * Every use of the library goes through here, so the first call from any method creates the
     * instance and may open a printer.
     */
    public static LPAPI api() {
        return init();
    }

    /** 获取当前打印机 */
    private static String getCurrPrinter() {
        // The first supported printer found is remembered and reused, and the preview spinner can
        // overwrite it. When none is found, the field stays null or empty and that value is
        // returned.
        if (TextUtils.isEmpty(currPrinter)) {
            String[] printers = getSupportedPrinters();
            if (printers.length > 0) {
                currPrinter = printers[0];
            }
        }
        return currPrinter;
    }

    private static String currPrinter;

    /**
     * 检查当前标签打印机是否支持
     * @param printer 标签打印机名称
     * @return 支持返回true，否则返回false
     */
    public static boolean isSupportedPrinter(String printer) {
        return IDzPrinter.Factory.isPrinterSupported(printer, SUPPORT_TYPE);
    }

    /**
     * True only when connect opened a supported printer; every kind of failure collapses to false.
     */
    public static boolean openPrinter(String printer) {
        return connect(printer) == PrintResult.ConnectSuccess;
    }

    /**
     * Only the first address whose shown name is supported is tried. If opening it fails,
     * ConnectFailed is returned without trying later matches. No addresses at all gives NoPrinter,
     * and addresses with no supported name give NoSupportedPrinter.
     */
    private static PrintResult connect(String printer) {
        List<IDzPrinter.PrinterAddress> addresses;
        addresses = api().getAllPrinterAddresses(printer);
        if (addresses.size() <= 0) {
            // 没有打印机
            return PrintResult.NoPrinter;
        }
        for (IDzPrinter.PrinterAddress address : addresses) {
            if (isSupportedPrinter(address.shownName)) {
                if(api().openPrinterByAddressSync(address)) {
                    return PrintResult.ConnectSuccess;
                } else {
                    return PrintResult.ConnectFailed;
                }
            }
        }
        return PrintResult.NoSupportedPrinter;
    }

    /**
     * Collects the shown name of each supported address, passing null instead of a printer name.
     * The order follows the library's list, and getCurrPrinter takes the first entry.
     */
    private static String[] getSupportedPrinters() {
        List<String> result = new ArrayList<>();

        List<IDzPrinter.PrinterAddress> addresses;
        addresses = api().getAllPrinterAddresses(null);
        for (IDzPrinter.PrinterAddress address : addresses) {
            if (isSupportedPrinter(address.shownName)) {
                result.add(address.shownName);
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Goes through api(), so calling close before anything else first creates the instance.
     */
    public static void close() {
        api().closePrinter();
    }

    public static boolean printLabel(Activity context, String xml, IPrintCallback printCallback) {
        return printLabel(context, xml, false, printCallback);
    }

    /**
     * Always returns true; success and every failure arrive only through the callback.
     */
    public static boolean printLabel(Activity context, String xml, boolean preview, IPrintCallback printCallback) {
        sPrintCallback = printCallback;

        // 关闭自动断开连接。
        IDzPrinter.Factory.enableAutoDisconnect(false);

        printLabelWithPreview(context, xml, preview);
        return true;
    }

    /**
     * Empty or unparsable XML yields an empty list, which is reported as ParamError. In preview
     * mode, nothing prints until the dialog's Print button is pressed.
     */
    protected static void printLabelWithPreview(Activity context, String xml, boolean preview) {
        List<PrintData> result = parseXml(context, xml);
        if(result != null && result.size() > 0){
            if (preview) {
                showPreview(context, result, null);
            } else {
                doPrint(context, result, null);
            }
        } else {
            onPrintComplete(PrintResult.ParamError);
        }
    }

    /**实际打印动作*/
    protected static void doPrint(Context context, List<PrintData> result, String modifyInfo){
        // TODO :是否启另一个线程，异步操作？避免阻塞UI线程

        PrintResult printResult = connect(getCurrPrinter());
        // The printer is connected again before every job, using the name from getCurrPrinter, so
        // a spinner choice made in the preview takes effect here. Any failed connect is reported
        // and nothing prints.
        if (printResult != PrintResult.ConnectSuccess) {
            onPrintComplete(printResult);
            return ;
        }
        if(null == result) {
            return ;
        }
        // firstPage is true only for index 0 and is passed on to getPrintJob.
        boolean firstPage = true;
        for (int i = 0; i < result.size(); i++) {
            if(i > 0) {
                firstPage = false;
            }
            doPrint(result.get(i), modifyInfo, firstPage);
        }
    }
    /** 打印单个标签 */
    private static void doPrint(PrintData printData, String modifyInfo, boolean firstPage){
        // Render images of a label
        List<Bitmap> bitmaps = printData.getPrintJob(modifyInfo, firstPage);
        // A label with no pages is taken off the expected count. Example: three labels where the
        // third has no pages. printNum falls from 3 to 2, and if two Success events have already
        // arrived, OK is sent here. ParamError is still reported afterwards in every case.
        if (bitmaps == null || bitmaps.size() <= 0) {
            printNum--;
            if (printNum > 0 && currPrintNum == printNum) {
                printNum = 0;
                currPrintNum = 0;
                onPrintComplete(PrintResult.OK);
            }
            onPrintComplete(PrintResult.ParamError);
            return ;
        }
        // Each page of the label is sent as a separate printBitmap call.
        for (Bitmap bitmap : bitmaps) {
            api().printBitmap(bitmap, null); // Print image of a label
        }
    }

    /** 解析xml参数
     * 注意：此类一个PrintData对应一个标签的信息
     *  */
    protected static List<PrintData> parseXml(Context context, String xmlParam) {
        // Returns an empty list, never null, on empty input, when no Print tag is found, or on a
        // parse exception. An exception after some labels were parsed keeps those labels in the
        // list.
        List<PrintData> resultList = new ArrayList<>();
        if (TextUtils.isEmpty(xmlParam)) return resultList;
        try {
            DzTagObject dv = DzTagObject.valueOf(xmlParam);  // Parse xml config
            List<DzTagObject> dvList;
            // A root tag that is itself Print is treated as a one-label job; otherwise the root's
            // Print children are used.
            if (dv.TagName.equalsIgnoreCase(PrintData.TAG_PRINT)) {
                dvList = new ArrayList<>();
                dvList.add(dv);
            } else {
                dvList = dv.getChildren(PrintData.TAG_PRINT);
            }
            if(dvList == null || dvList.size() <= 0){
                // FIXME: 没有解析成功处理
                return resultList;
            }
            // Counts the Print tags printed: one dropped below for an empty Type is taken off.
            printNum = dvList.size();
            currPrintNum = 0; // a job that ended without OK leaves no count behind
            for (DzTagObject d : dvList) {
                PrintData data = PrintData.parseData(api(), d);  // Parse one label
                // parseData returns null only when the Type property is missing or empty.
                if (data == null) {
                    // FIXME: 有没有解析成功的处理
                    Toast.makeText(context, "参数错误，标签类型不能为空！", Toast.LENGTH_LONG).show();
                    printNum--;
                    continue;
                } else {
                    resultList.add(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /** 打印预览 */
    protected static void showPreview(final Context context, final List<PrintData> dataList, final String modifyInfo) {
        // Builds a dialog with a printer spinner above a list of label previews. Choosing a
        // spinner entry sets currPrinter, which the next connect in doPrint uses. The button
        // listeners are attached after show() because getButton returns null before the dialog is
        // shown. Each listener therefore dismisses the dialog itself.
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Spinner spinner = new Spinner(context); /** 创建一个下拉列表框 */
        // With no supported printers the spinner is empty, and currPrinter keeps its earlier
        // value.
        final String[] printers = getSupportedPrinters();
        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, printers);
        /** 将可选内容与ArraAdapter连接起来 */
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        /** 将Spinner与ArrayAdapter连接起来 */
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes the same array given to the adapter, so it names a listed printer.
                currPrinter = printers[pos];
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ll.addView(spinner);

        final ListView container = new ListView(context);
        ll.addView(container);
        container.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
        final PreviewAdapter adapter1 = new PreviewAdapter(context, dataList, modifyInfo);
        container.setAdapter(adapter1);
        final List<ListView> viewList = new ArrayList<>();
        viewList.add(container);

        AlertDialog.Builder b = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        b.setTitle("打印预览");

        b.setView(ll);

        b.setPositiveButton("打印", null);
        b.setNegativeButton("取消", null);
        final AlertDialog dialog = b.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // When there is no Bluetooth adapter or it is off, only a toast is shown. The
                // dialog still closes, and no result reaches the callback.
                if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled()){
                    Toast.makeText(context, "蓝牙没有打开，请开启蓝牙！", Toast.LENGTH_LONG).show();
                }else {
                    doPrint(context, dataList, modifyInfo);
                }
                dialog.dismiss();
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
