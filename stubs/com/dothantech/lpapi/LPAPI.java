// Stand-in for the label printer vendor's LPAPI (a device SDK that is not served). Printers are the bonded Bluetooth
// devices; a job draws a real page at 8 dots per mm (text, rectangles, QR codes through zxing core); a printed page is
// reported to the callback on the main thread as StartCopy, then Success. No data goes to a device.
package com.dothantech.lpapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dothantech.printer.IDzPrinter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LPAPI {
    private static final float DOTS_PER_MM = 8;

    public interface Callback {
        void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state);

        void onPrintProgress(IDzPrinter.PrinterAddress address, Object bitmap, IDzPrinter.PrintProgress progress, Object addInfo);

        void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info);

        void onProgressInfo(IDzPrinter.ProgressInfo info, Object addInfo);
    }

    public static class Factory {
        public static LPAPI createInstance(Callback callback) {
            return new LPAPI(callback);
        }
    }

    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IDzPrinter.PrinterAddress openedPrinter;
    private int background = Color.WHITE;
    private int verticalAlignment;
    private Bitmap page;
    private Canvas canvas;
    private int rotation;
    private List<Bitmap> jobPages = new ArrayList<>();

    private LPAPI(Callback callback) {
        this.callback = callback;
    }

    /** Bonded printers, or only those whose name equals name (ignoring case) when it is given. */
    public List<IDzPrinter.PrinterAddress> getAllPrinterAddresses(String name) {
        List<IDzPrinter.PrinterAddress> result = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return result;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String shownName = device.getName();
            if (name == null || name.isEmpty() || name.equalsIgnoreCase(shownName)) {
                result.add(new IDzPrinter.PrinterAddress(shownName, device.getAddress()));
            }
        }
        return result;
    }

    public boolean openPrinter(String name) {
        List<IDzPrinter.PrinterAddress> addresses = getAllPrinterAddresses(name);
        return !addresses.isEmpty() && openPrinterByAddressSync(addresses.get(0));
    }

    /** Opens a printer that is still bonded while Bluetooth is on. */
    public boolean openPrinterByAddressSync(IDzPrinter.PrinterAddress address) {
        for (IDzPrinter.PrinterAddress bonded : getAllPrinterAddresses(null)) {
            if (bonded.macAddress.equalsIgnoreCase(address.macAddress)) {
                openedPrinter = bonded;
                return true;
            }
        }
        return false;
    }

    public void closePrinter() {
        openedPrinter = null;
    }

    /** Prints one page on the opened printer; false when none is open. */
    public boolean printBitmap(final Bitmap bitmap, Bundle params) {
        final IDzPrinter.PrinterAddress printer = openedPrinter;
        if (printer == null || bitmap == null) return false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPrintProgress(printer, bitmap, IDzPrinter.PrintProgress.StartCopy, null);
                callback.onPrintProgress(printer, bitmap, IDzPrinter.PrintProgress.Success, null);
            }
        });
        return true;
    }

    public void setBackground(int color) {
        background = color;
    }

    /** Starts a page of width x height mm; endJob turns it by rotation degrees. */
    public boolean startJob(double width, double height, int rotation) {
        page = Bitmap.createBitmap(dots(width), dots(height), Bitmap.Config.ARGB_8888);
        page.eraseColor(background);
        canvas = new Canvas(page);
        this.rotation = rotation;
        verticalAlignment = 0;
        return true;
    }

    public boolean endJob() {
        if (page == null) return false;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        jobPages = Collections.singletonList(Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), matrix, true));
        page = null;
        canvas = null;
        return true;
    }

    /** The pages of the last ended job. */
    public List<Bitmap> getJobPages() {
        return new ArrayList<>(jobPages);
    }

    /** 0 top, 1 middle, 2 bottom: where the next text items sit within their height. */
    public void setItemVerticalAlignment(int alignment) {
        verticalAlignment = alignment;
    }

    public boolean drawRoundRectangle(double x, double y, double width, double height, double cornerWidth, double cornerHeight, double lineWidth) {
        if (canvas == null) return false;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dots(lineWidth));
        canvas.drawRoundRect(new RectF(dots(x), dots(y), dots(x + width), dots(y + height)), dots(cornerWidth), dots(cornerHeight), paint);
        return true;
    }

    /** Text wrapped within width, lines of fontHeight mm, clipped to the box. */
    public boolean drawTextRegular(String text, double x, double y, double width, double height, double fontHeight, int fontStyle) {
        if (canvas == null || text == null) return false;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(dots(fontHeight));
        StaticLayout layout = new StaticLayout(text, paint, dots(width), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        int top = dots(y) + Math.max(0, (dots(height) - layout.getHeight()) * verticalAlignment / 2);
        canvas.save();
        canvas.clipRect(dots(x), dots(y), dots(x + width), dots(y + height));
        canvas.translate(dots(x), top);
        layout.draw(canvas);
        canvas.restore();
        return true;
    }

    /** A square QR code of width mm at (x, y). */
    public boolean draw2DQRCode(String text, double x, double y, double width) {
        if (canvas == null || text == null || text.isEmpty()) return false;
        int size = dots(width);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.MARGIN, 0));
            int[] pixels = new int[size * size];
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    pixels[row * size + col] = matrix.get(col, row) ? Color.BLACK : Color.TRANSPARENT;
                }
            }
            canvas.drawBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888), dots(x), dots(y), null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int dots(double mm) {
        return (int) Math.round(mm * DOTS_PER_MM);
    }
}
