/*
 * Shows a camera preview inside a React Native screen. When a preview frame holds a face, it takes
 * a photo, saves it to the external cache and sends the path to JavaScript as a faceget event. The
 * constructor builds one front-lens Fotoapparat whose frame processor runs the face detector, and
 * the decision to capture runs on the UI thread behind the capturing flag. Window attach and
 * detach restart and stop that same instance, and changeFront switches its lens in place. Two
 * static helpers convert bitmaps to and from Base64.
 */
package com.pelbevia.hnsg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.facedetector.FaceDetector;
import io.fotoapparat.facedetector.view.RectanglesView;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class FaceDetectView extends LinearLayout {
    private boolean hasCameraPermission;
    private CameraView cameraView;
    private ImageView currentImage;
    private Fotoapparat frontFotoapparat;
    private Fotoapparat backFotoapparat;
    private RectanglesView rectanglesView;
    private boolean isFront;
    private boolean cameraStopped;
    /** Set on the UI thread from a capture's start until its photo is done. */
    private boolean capturing;
    /**
     * This field is created during field initialization, before the constructor body runs, so
     * createFotoapparat can hand it to the builder.
     */
    CustomFrameProcessor processor=new CustomFrameProcessor();
    public FaceDetectView(Context context) {
        super(context);
        inflate(context, R.layout.fragment_face_detect_view, this);
        cameraView=findViewById(R.id.cameraView);
        cameraView.setScaleType(ScaleType.CenterInside);
        frontFotoapparat = createFotoapparat(true);
        // The detector must exist before start(), because frames delivered after start call
        // process, which reads this field.
        faceDetector=FaceDetector.create(getContext());
        frontFotoapparat.start();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only after a detach has stopped the camera. The first attach finds the camera
        // already started by the constructor, so start is not called twice.
        if (cameraStopped) {
            cameraStopped = false;
            frontFotoapparat.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag keeps stop from running twice and tells the next attach to restart the camera.
        if (!cameraStopped) {
            cameraStopped = true;
            frontFotoapparat.stop();
        }
        super.onDetachedFromWindow();
    }

    public void changeFront(Boolean front){
        if(front){
            // Switches the running instance to the chosen lens with a default configuration,
            // rather than building a second Fotoapparat.
            CameraConfiguration configuration=new CameraConfiguration();
            frontFotoapparat.switchTo(LensPositionSelectorsKt.front(),configuration);

        }else {
            CameraConfiguration configuration=new CameraConfiguration();
            frontFotoapparat.switchTo(LensPositionSelectorsKt.back(),configuration);
        }
    }

    private class CustomFrameProcessor implements FrameProcessor {
        @Override
        public void process(Frame frame) {
            // Runs for each preview frame. The detector receives the frame bytes with their width,
            // height and rotation, and returns the faces it found.
            List faces = FaceDetectView.this.faceDetector
                    .detectFaces(frame.getImage(), frame.getSize().width, frame.getSize().height, frame.getRotation());
              // When a face is found, take a photo and report its path to JS
              UiThreadUtil.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              // An empty list takes no photo, nor does a frame while a capture is
                              // still running. Each capture overwrites the same file.
                              if (faces.size()>0 && !capturing){
                                  // Set before takePicture so that frames posted while the photo
                                  // is pending are dropped.
                                  capturing = true;
                                  PhotoResult photoResult = frontFotoapparat.takePicture();
                                  photoResult.saveToFile(
                                      new File(getContext().getExternalCacheDir(),"faceDetect.png")
                                  );
                                  photoResult.toBitmap().whenDone((BitmapPhoto bitmapPhoto) -> {
                                          // Cleared once the bitmap is ready, so the next frame
                                          // with a face can start a new capture.
                                          capturing = false;
                                          WritableMap event = Arguments.createMap();
                                          // The path is rebuilt from the same cache directory and
                                          // file name given to saveToFile. The size field carries
                                          // the face count as text; for example, two faces give
                                          // "2".
                                          event.putString("facePath", getContext().getExternalCacheDir() + "/faceDetect.png");
                                          event.putString("size",faces.size()+"");
                                          ((ReactContext) getContext()).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                                  .emit("faceget",event);
                                  });

                              }

                          }
                      });
        }
    }

    private Fotoapparat createFotoapparat(boolean isFront ) {
        return Fotoapparat
                .with(getContext())
                .into(cameraView)
                .focusMode(FocusModeSelectorsKt.fixed())
                .frameProcessor(processor)
                .lensPosition(isFront ? LensPositionSelectorsKt.front() : LensPositionSelectorsKt.back())
                .build();
    }

    /**
     * Compresses to JPEG at quality 100 and encodes with Base64.DEFAULT, which wraps lines. A null
     * bitmap returns null, and an IOException is printed and also leaves the result null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(baos != null){
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException o) {
                    o.printStackTrace();
                }

            }
        }
        return result;
    }
    /**
     * Decodes with the same Base64 flags. decodeByteArray returns null when the bytes are not a
     * known image format.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
    FaceDetector faceDetector;
}
