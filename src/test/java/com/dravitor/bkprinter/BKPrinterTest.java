package com.dravitor.bkprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Drives BKPrinter.printLabel(activity, xml, callback) as FlagSecureModule.PrintBaike does; results are the texts it emits as printResult. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BKPrinterTest {
    private static final String TWO_LABELS = "<Labels>"
            + "<Print><Type>1001</Type><Text>Cable 1</Text><Text>ODF-2</Text></Print>"
            + "<Print><Type>1003</Type><Text>Box 7</Text><Code>QR-7</Code></Print>"
            + "</Labels>";

    private final List<String> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private void bondPrinter(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }

    private void printBaike(String xml) {
        BKPrinter.printLabel(activity, xml, new BKPrinter.IPrintCallback() {
            @Override
            public void onComplete(BKPrinter.PrintResult result) {
                results.add(BKPrinter.getResultInfo(result));
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noBondedPrinterGivesFailureText() {
        printBaike(TWO_LABELS);
        assertEquals(Collections.singletonList("未检测到打印机"), results);
    }

    @Test
    public void emptyTypeGivesParameterError() {
        bondPrinter("BK200-0001");
        printBaike("<Print><Type></Type><Text>Cable 1</Text></Print>");
        assertEquals(Collections.singletonList("参数错误"), results);
        assertEquals("参数错误，标签类型不能为空！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aJobWithOneEmptyTypeLabelPrintsTheOtherAndSucceeds() {
        bondPrinter("BK200-0001");
        printBaike("<Labels><Print><Type>1001</Type><Text>Cable 1</Text></Print><Print><Type/></Print></Labels>");
        assertEquals(Arrays.asList("开始打印", "打印成功"), results);
        assertEquals("参数错误，标签类型不能为空！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownTemplateFailsItsLabelAndTheNextJobStillSucceeds() {
        bondPrinter("BK200-0001");
        printBaike("<Labels><Print><Type>1001</Type><Text>Cable 1</Text></Print><Print><Type>2001</Type></Print></Labels>");
        assertEquals(Arrays.asList("参数错误", "开始打印", "打印成功"), results);
        results.clear();
        printBaike("<Print Type=\"1002\"><Text>Cable 2</Text></Print>");
        assertEquals(Arrays.asList("开始打印", "打印成功"), results);
    }

    @Test
    public void previewShowsOnePageARowAndItsPrintButtonPrints() {
        bondPrinter("BK200-0001");
        BKPrinter.printLabel(activity, TWO_LABELS, true, result -> results.add(BKPrinter.getResultInfo(result)));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = findList((ViewGroup) preview.getWindow().getDecorView());
        int[] widths = new int[rows.getChildCount()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = ((ImageView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getDrawable().getIntrinsicWidth();
        }
        assertArrayEquals(new int[]{304, 600}, widths); // 38 and 75 mm at 8 dots, turned back from the printed page
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("开始打印", "开始打印", "打印成功"), results);
        assertFalse(preview.isShowing());
    }

    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ListView) return (ListView) group.getChildAt(i);
            if (group.getChildAt(i) instanceof ViewGroup) {
                ListView found = findList((ViewGroup) group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
