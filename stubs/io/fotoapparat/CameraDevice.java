package io.fotoapparat;

import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the phone's cameras, the device under fotoapparat: there is no camera here, so each lens delivers the
 * preview frames that it is given (by a test or the start runner) to the camera that has it open, and the picture
 * it takes is the image of its last frame.
 */
public final class CameraDevice {
    private static final Map<LensPosition, CameraDevice> DEVICES = new EnumMap<>(LensPosition.class);
    private FrameProcessor mFrameProcessor;
    private byte[] mLastImage = new byte[0];

    public static synchronized CameraDevice get(LensPosition lensPosition) {
        return DEVICES.computeIfAbsent(lensPosition, lens -> new CameraDevice());
    }

    synchronized void open(FrameProcessor frameProcessor) {
        mFrameProcessor = frameProcessor;
    }

    synchronized void close(FrameProcessor frameProcessor) {
        if (mFrameProcessor == frameProcessor) {
            mFrameProcessor = null;
        }
    }

    /** The lens sees a frame: it goes to the open camera's processor, if any, on the calling thread. */
    public void deliver(Frame frame) {
        FrameProcessor frameProcessor;
        synchronized (this) {
            mLastImage = frame.getImage();
            frameProcessor = mFrameProcessor;
        }
        if (frameProcessor != null) {
            frameProcessor.process(frame);
        }
    }

    synchronized byte[] takePicture() {
        return mLastImage;
    }
}
