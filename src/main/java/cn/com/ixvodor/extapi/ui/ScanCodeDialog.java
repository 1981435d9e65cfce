/*
 * A full-screen dialog shows a live camera preview with a scan-frame overlay, a hint text and a
 * cancel button, and passes a decoded barcode's text to a callback. show checks that the context
 * is an Activity and that camera permission is granted, builds the views, sizes the window,
 * initializes CameraManager and then starts the camera. The camera driver opens in surfaceCreated,
 * and a CaptureActivityHandler is built with this dialog. handleDecode takes a decoded Result,
 * re-encodes its text, calls the callback and dismisses. dismiss stops the handler and closes the
 * driver. mContext is static, so it holds the context of the most recently constructed dialog.
 */
package cn.com.ixvodor.extapi.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.google.zxing.BarcodeFormat;
import cn.com.google.zxing.Result;
import cn.com.ixvodor.extapi.imp.IScanCodeCallback;
import cn.com.ixvodor.extapi.permissions.WwPermissionsUtils;
import cn.com.ixvodor.extapi.scancode.CameraManager;
import cn.com.ixvodor.extapi.scancode.CaptureActivityHandler;
import cn.com.ixvodor.extapi.scancode.ErcodeScanView;
import cn.com.ixvodor.extapi.scancode.InactivityTimer;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.universal.CommonUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Vector;

/**
 * 扫描条码弹框
 */
public class ScanCodeDialog extends AlertDialog implements SurfaceHolder.Callback {

    /**
     * handleDecode sets this to the first charset, in its test order, whose encoder can encode the
     * whole result text.
     */
    private enum EncodingType {
        NONE,
        UTF8,
        GB2312,
        ISO_8859_1,
        GBK
    }

    //region ->变量列表
    private static Context mContext;
    /**
     * Created in show and shut down in dismiss; it stays null if show returned early, which is why
     * dismiss and handleDecode check it.
     */
    private InactivityTimer inactivityTimer;
    /**
     * startCamera sets this from the ringer mode; playBeepSound reads it.
     */
    private boolean playBeep;
    private IScanCodeCallback mIScanOverCallback;//扫描结果回调
    /**
     * Created lazily in initCamera once the driver opens, and set to null in stopCamera so the
     * next open builds a fresh handler.
     */
    private CaptureActivityHandler handler;
    private ErcodeScanView viewfinderView;
    private SurfaceView surfaceView;
    /**
     * show resets this to false, surfaceCreated sets it and surfaceDestroyed clears it;
     * startCamera uses it to choose between opening the camera now and waiting for the surface
     * callback.
     */
    private boolean hasSurface;
    /**
     * characterSet and decodeFormats are passed to the handler's constructor in initCamera.
     */
    private String characterSet;
    private Vector<BarcodeFormat> decodeFormats;
    //endregion

    public ScanCodeDialog(Context context) {
        // Theme id 0 makes AlertDialog use its default dialog theme.
        this(context, 0);
    }

    private ScanCodeDialog(Context context, int themeResId) {
        super(context, themeResId);
        // This overwrites the static context that earlier instances share.
        mContext = context;
    }

    private ScanCodeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    /**
     * 显示弹框，窗口尽量铺满屏幕，并开启摄像头
     */
    @Override
    public void show() {
        // instanceof is false for null as well, so a null context also ends here; an Activity is
        // required because InactivityTimer takes one.
        if (!(mContext instanceof Activity)) {
            ToastUtils.show("context为null，不能初始化扫描功能！");
            return;
        }
        if (!WwPermissionsUtils.checkPermission(mContext, Manifest.permission.CAMERA)) {
            // The dialog is not shown here; the caller must call show again once permission is
            // granted.
            WwPermissionsUtils.popPermissionWindow(mContext, null, Manifest.permission.CAMERA);
            ToastUtils.show("扫码需要开启摄像头权限");
            return;
        }

        // The content view must be set through setView before super.show builds the AlertDialog.
        initControl();
        super.show();
        // The window is read after super.show so the new size overrides the size the dialog set
        // while showing.
        Window window = this.getWindow();
        if (window == null) {
            return;
        }

        int tempW = UIUtils.getScreenWidth(mContext);
        int tempH = UIUtils.getScreenHeight(mContext);

        // A non-positive measured size falls back to MATCH_PARENT on that axis only.
        if (tempW <= 0) {
            tempW = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (tempH <= 0) {
            tempH = WindowManager.LayoutParams.MATCH_PARENT;
        }
        final int w = tempW;
        final int h = tempH;

        WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = w;
        attr.height = h;
        // A transparent background keeps the default dialog frame from showing around the
        // full-screen content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(attr);

        // This runs before startCamera, because initCamera and stopCamera call
        // CameraManager.get().
        CameraManager.init(mContext.getApplicationContext());
        // With hasSurface false, startCamera only registers the surface callback, and the camera
        // opens later in surfaceCreated.
        hasSurface = false;
        inactivityTimer = new InactivityTimer((Activity) mContext);
        startCamera();
    }

    @Override
    public void dismiss() {
        // stopCamera runs before the window goes away and calls closeDriver even if the driver
        // never opened.
        stopCamera();

        if (inactivityTimer != null) {
            inactivityTimer.shutdown();
        }

        super.dismiss();
    }

    //region ->常用方法封装

    /**
     * @MethodName ->getHandler
     * @Return CaptureActivityHandler
     */
    public CaptureActivityHandler getHandler() {
        return handler;
    }

    /**
     * @MethodName ->getViewfinderView
     * @Return ErcodeScanView
     */
    public ErcodeScanView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * @MethodName ->drawViewfinder
     * @Return void
     */
    public void drawViewfinder() {
        // viewfinderView is created in initControl, so this works only after show has built the
        // views.
        viewfinderView.drawViewfinder();

    }

    /**
     * @param tScanOverCallback 扫描结果回调
     * @MethodName ->setIScanOverCallback
     * @Return void
     */
    public void setIScanOverCallback(IScanCodeCallback tScanOverCallback) {
        mIScanOverCallback = tScanOverCallback;
    }

    /**
     * @param rawResult 扫描结果
     * @MethodName ->handleDecode
     * @Description ->处理扫描结果，转换编码后回调并关闭弹框
     * @Return void
     */
    public void handleDecode(Result rawResult) {
        try {
            if (inactivityTimer != null) {
                inactivityTimer.onActivity();
            }
            playBeepSound();
            // A null rawResult throws here, and the catch block dismisses without calling the
            // callback.
            String result = rawResult.getText();

            EncodingType curEncodingType;
            // Order matters. For example, "ABC123" passes the first test and becomes ISO_8859_1.
            // Text with Chinese characters fails Latin-1 and usually matches GB2312. A UTF-8
            // encoder accepts any well-formed string, so GBK and NONE are reached only by
            // malformed text such as an unpaired surrogate.
            if (Charset.forName("ISO-8859-1").newEncoder().canEncode(result)) {
                //表示是标准ISO-8859-1
                curEncodingType = EncodingType.ISO_8859_1;
            } else if (Charset.forName("GB2312").newEncoder().canEncode(result)) {
                //表示是GB2312编码
                curEncodingType = EncodingType.GB2312;
            } else if (Charset.forName("UTF-8").newEncoder().canEncode(result)) {
                //表示是UTF-8编码
                curEncodingType = EncodingType.UTF8;
            } else if (Charset.forName("GBK").newEncoder().canEncode(result)) {
                //表示是GBK编码
                curEncodingType = EncodingType.GBK;
            } else {
                //都不认识
                curEncodingType = EncodingType.NONE;
            }

            //编码转换
            switch (curEncodingType) {
                //region ->UTF8
                case UTF8:
                    // The one-argument String constructor decodes with the platform default
                    // charset, so the text changes only where that charset differs from the one
                    // used to encode it.
                    result = new String(result.getBytes("UTF-8"));
                    break;
                //endregion

                //region ->ISO_8859_1
                case ISO_8859_1:
                    result = new String(result.getBytes("ISO-8859-1"));
                    break;
                //endregion

                //region ->GBK
                case GBK:
                    result = new String(result.getBytes("GBK"));
                    break;
                //endregion

                //region ->NONE和其他不解析
                case GB2312:
                // GB2312 and NONE pass the text through as decoded.
                case NONE:
                default:
                    break;
                //endregion
            }

            // The callback is optional; the dialog is dismissed either way.
            if (mIScanOverCallback != null) {
                mIScanOverCallback.scanResult(result);
            }
            dismiss();
        } catch (Exception ex) {
            // Any failure, including an unsupported charset name, is only logged, and the dialog
            // still closes without a callback.
            System.out.println("获取条码扫描结果异常，原因：" + ex.toString());
            dismiss();
        }
    }

    /**
     * @MethodName ->initControl
     * @Description ->初始化控件
     * @Return void
     */
    private void initControl() {
        //设置不能点击其他区域取消
        setCancelable(false);

        // The root layout fills the dialog; children are drawn in the order added, so each later
        // view lies on top of the camera surface.
        RelativeLayout rl1 = new RelativeLayout(mContext);
        rl1.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        //相机图像区域
        surfaceView = new SurfaceView(mContext);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        surfaceView.setLayoutParams(lp);
        rl1.addView(surfaceView);

        //自定义扫描区域
        viewfinderView = new ErcodeScanView(mContext, null);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewfinderView.setLayoutParams(lp2);
        rl1.addView(viewfinderView);

        //最底部显示一个半透明的纯色区域
        RelativeLayout rl2 = new RelativeLayout(mContext);
        // A bottom band 135dp tall gets a generated id so the hint text can be placed above it.
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(UIUtils.dp2px(mContext, 135)));
        lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl2.setLayoutParams(lp3);
        rl2.setId(CommonUtils.generateViewId());
        rl2.setPadding(0, Math.round(UIUtils.dp2px(mContext, 20)), 0, Math.round(UIUtils.dp2px(mContext, 20)));
        rl2.setBackgroundColor(Color.BLACK);
        // Alpha applies to the whole band, giving a 60%-opaque black strip.
        rl2.setAlpha(0.6f);
        rl1.addView(rl2);

        //扫码说明
        TextView v = new TextView(mContext);
        RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The hint sits centered just above the band, lifted 40dp by its bottom margin.
        lp5.addRule(RelativeLayout.ABOVE, rl2.getId());
        lp5.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp5.setMargins(Math.round(UIUtils.dp2px(mContext, 20)), 0, Math.round(UIUtils.dp2px(mContext, 20)), Math.round(UIUtils.dp2px(mContext, 40)));
        v.setGravity(Gravity.CENTER);
        v.setLayoutParams(lp5);
        v.setText("扫描打印机【手机连接打印机】里面的二维码连接打印机");
        v.setTextColor(Color.WHITE);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        rl1.addView(v);

        //返回按钮
        Button btnBack = new Button(mContext);
        RelativeLayout.LayoutParams lpBtnBack = new RelativeLayout.LayoutParams(Math.round(UIUtils.dp2px(mContext, 80)), Math.round(UIUtils.dp2px(mContext, 80)));
        lpBtnBack.setMargins(Math.round(UIUtils.dp2px(mContext, 20)), Math.round(UIUtils.dp2px(mContext, 40)), 0, 0);
        btnBack.setLayoutParams(lpBtnBack);
        btnBack.setText("取消");
        btnBack.setTextColor(Color.WHITE);
        btnBack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // With no background, only the white text shows, 20dp from the left and 40dp from the top.
        btnBack.setBackgroundDrawable(null);
        // Since the dialog is not cancelable, this button is the user's only way to close it, and
        // dismiss also releases the camera.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //关闭扫码
                ScanCodeDialog.this.dismiss();
            }
        });
        rl1.addView(btnBack);

        this.setView(rl1);
    }

    /**
     * @MethodName ->playBeepSound
     * @Description ->播放声音
     * @Return void
     */
    private void playBeepSound() {
        // No sound plays if the ringer is not in normal mode or no default notification ringtone
        // resolves.
        if (playBeep) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, notification);
            if (r != null) {
                r.play();
            }
        }
    }

    /**
     * @param surfaceHolder ->就绪的绘图
     * @MethodName ->initCamera:摄像头就绪
     * @Return -
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        // On failure the method returns before creating the handler, so no decoding starts and the
        // dialog stays open until cancelled.
        try {
            //打开摄像头
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            ToastUtils.show("打开摄像头失败，无法扫码");
            return;
        } catch (RuntimeException e) {
            ToastUtils.show("打开摄像头失败，无法扫码");
            return;
        }
        // The null check keeps an existing handler; stopCamera clears it so a reopened camera gets
        // a new one.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    /**
     * @MethodName ->startCamera:开启摄像头
     * @Description ->启用相机绘图，设置摄像头就绪监听，设置默认参数等
     * @Return -
     */
    private void startCamera() {
        //设置摄像头【相机图像控件】
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        //摄像头初始化
        if (hasSurface) {
            // When called from show, hasSurface was just set false, so this branch is not taken
            // there.
            initCamera(surfaceHolder);
        } else {
            //如果Surface没有创建则添加回调
            surfaceHolder.addCallback(this);
            // Push-buffer type was required for camera preview surfaces on early Android versions
            // and is ignored on later ones.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // These are set after the branch, but initCamera runs later from surfaceCreated, so the
        // handler receives these values.
        decodeFormats = null;
        characterSet = "ISO-8859-1";

        playBeep = true;
        AudioManager audioService = (AudioManager) mContext.getSystemService(mContext.AUDIO_SERVICE);
        // A missing audio service, or silent or vibrate mode, turns the scan beep off.
        if (audioService == null || audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
    }

    /**
     * @MethodName ->stopCamera
     * @Description ->关闭摄像头
     * @Return void
     */
    private void stopCamera() {
        // The handler is stopped before closeDriver so decoding ends before the camera is
        // released.
        if (handler != null) {
            //退出前结束掉所有handler的工作
            handler.quitSynchronously();
            handler = null;
        }
        //关闭摄像头
        CameraManager.get().closeDriver();
    }
    //endregion

    //region ->回调/回调机制

    /**
     * @param holder 绘图
     * @MethodName ->surfaceCreated
     * @Description ->SurfaceView创建完毕，启动摄像头
     * @Return -
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard makes a repeated surfaceCreated open the camera only once.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

        // Only the preview stops here; the driver stays open until dismiss calls stopCamera.
        if (CameraManager.get().getCamera() != null) {
            CameraManager.get().stopPreview();
        }
    }

    /**
     * Size or format changes of the surface do not reconfigure the camera.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    //endregion

}
