package cn.com.ixvodor.extapi.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.ixvodor.extapi.imp.IPrintLabelCallback;
import cn.com.ixvodor.extapi.permissions.WwPermissionsUtils;
import cn.com.ixvodor.extapi.template.TemplateUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** PrintPinSheng's calls: TemplateUtils.initLabels, then previewPrint, with JS's printResult "1"/"0". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WwPrintUtilsTest {

    private static final String XML = "<Prints>"
            + "<Print><Code>A1</Code><EntityTypeId>1001</EntityTypeId><Text>t0</Text><Text>t1</Text><Text>t2</Text>"
            + "<Text>t3</Text><Text>t4</Text><Text>t5</Text></Print>"
            + "<Print><Code>QR-2024-0001</Code><EntityTypeId>1003</EntityTypeId><Text>line 1</Text><Text>line 2</Text></Print>"
            + "</Prints>";

    private final List<String> printResults = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** What FlagSecureModule.PrintPinSheng does, with the printResult it emits. */
    private void printPinSheng(String xml) {
        WwPrintUtils.getInstance(activity).previewPrint(TemplateUtils.initLabels(activity, xml), new IPrintLabelCallback() {
            @Override
            public void OnPrintSuccessEvent() {
                printResults.add("1");
            }

            @Override
            public void OnPrintErrorEvent(WwCommon.PrintResult printResult) {
                printResults.add("0 " + printResult);
            }
        });
    }

    @Test
    public void printsTheRenderedLabelsOnABondedBluetoothPrinter() throws Exception {
        List<Bitmap> printed = bondPrinter();
        int before = printed.size();

        printPinSheng(XML);
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> shownImages(preview.getWindow().getDecorView()) == 4); // two labels over their backing
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !printResults.isEmpty());

        assertEquals(Collections.singletonList("1"), printResults);
        assertEquals(before + 2, printed.size());
        Bitmap label1001 = printed.get(before);
        assertEquals(200, label1001.getWidth()); // 25 mm x 38 mm at 8 dots, turned 90 degrees
        assertEquals(304, label1001.getHeight());
        Bitmap label1003 = printed.get(before + 1);
        int[] pixels = new int[label1003.getWidth() * label1003.getHeight()];
        label1003.getPixels(pixels, 0, label1003.getWidth(), 0, 0, label1003.getWidth(), label1003.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(label1003.getWidth(), label1003.getHeight(), pixels)));
        assertEquals("QR-2024-0001", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void failuresReachJsAsZeroWithTheirReason() throws Exception {
        printPinSheng("<Print><Code>A1</Code>");
        assertEquals(Collections.singletonList("0 createLabelError"), printResults);

        printPinSheng(XML);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0 permissionError", printResults.get(1));

        shadowOf(activity.getApplication()).grantPermissions(WwPermissionsUtils.PRINT_PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        printPinSheng(XML);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0 connectDeviceError", printResults.get(2));

        printPinSheng(XML);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("0 printCancel", printResults.get(3));

        BluetoothDevice unpaired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"); // refuses to pair
        shadowOf(unpaired).setName("P50-0001");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(unpaired));
        printPinSheng(XML);
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> printResults.size() == 5);
        assertEquals("0 connectError", printResults.get(4));
    }

    @Test
    public void aCountBeyondAnIntCountsAsTheLimitOf999Copies() throws Exception {
        List<Bitmap> printed = bondPrinter();
        int before = printed.size();

        printPinSheng(XML);
        View decor = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        waitFor(() -> shownImages(decor) == 4);
        EditText count = (EditText) find(decor, v -> v instanceof EditText);
        count.setText("99999999999");
        find(decor, v -> v instanceof Button && "+".contentEquals(((Button) v).getText())).performClick();
        assertEquals("999", count.getText().toString());
        count.setText("99999999999");
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !printResults.isEmpty());

        assertEquals(Collections.singletonList("1"), printResults);
        assertEquals(before + 2 * 999, printed.size());
    }

    private List<Bitmap> bondPrinter() {
        shadowOf(activity.getApplication()).grantPermissions(WwPermissionsUtils.PRINT_PERMISSIONS);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("P30-8812");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        return ixvodorPrinterOperateAPI.getInstance(activity).getPrintedPages();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shownImages(View view) {
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable() instanceof BitmapDrawable ? 1 : 0;
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += shownImages(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
