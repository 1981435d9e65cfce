package cn.com.ixvodor.extapi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import cn.com.ixvodor.extapi.scancode.CameraManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The scanner dialog decodes a QR code in a camera preview frame, hands its text on and closes. */
@RunWith(RobolectricTestRunner.class)
public class ScanCodeDialogTest {

    @Test
    public void decodesAQrCodeFromThePreviewAndCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Silent, so no beep: the test device has no notification sound to play
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        String[] scanned = new String[1];
        ScanCodeDialog dialog = new ScanCodeDialog(activity);
        dialog.setIScanOverCallback(text -> scanned[0] = text);
        dialog.show();
        dialog.surfaceCreated(surfaceView(dialog.getWindow().getDecorView()).getHolder());

        Camera camera = CameraManager.get().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("P30-8812", BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF); // white luminance; the chroma half is never read
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    nv21[(y + size.height / 4) * size.width + x + size.width / 4] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        for (int i = 0; i < 500 && scanned[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("P30-8812", scanned[0]);
        assertFalse(dialog.isShowing());
    }

    private static SurfaceView surfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = surfaceView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
