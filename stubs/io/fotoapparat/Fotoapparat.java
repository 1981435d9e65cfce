package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.view.CameraView;

/**
 * Stand-in for the fotoapparat camera library (not served). Started, it opens the {@link CameraDevice} of its lens,
 * whose frames then reach its frame processor; a picture is what that device sees.
 */
public class Fotoapparat {
    private final FrameProcessor mFrameProcessor;
    private LensPosition mLensPosition;
    private boolean mStarted;

    private Fotoapparat(Builder builder) {
        mFrameProcessor = builder.mFrameProcessor;
        mLensPosition = builder.mLensPosition;
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public void start() {
        mStarted = true;
        CameraDevice.get(mLensPosition).open(mFrameProcessor);
    }

    public void stop() {
        mStarted = false;
        CameraDevice.get(mLensPosition).close(mFrameProcessor);
    }

    public void switchTo(LensPosition lensPosition, CameraConfiguration cameraConfiguration) {
        if (mStarted) {
            CameraDevice.get(mLensPosition).close(mFrameProcessor);
            CameraDevice.get(lensPosition).open(mFrameProcessor);
        }
        mLensPosition = lensPosition;
    }

    public PhotoResult takePicture() {
        return new PhotoResult(CameraDevice.get(mLensPosition).takePicture());
    }

    public static class Builder {
        private FrameProcessor mFrameProcessor;
        private LensPosition mLensPosition = LensPosition.Back;

        public Builder into(CameraView cameraView) {
            return this;
        }

        public Builder focusMode(FocusMode focusMode) {
            return this;
        }

        public Builder frameProcessor(FrameProcessor frameProcessor) {
            mFrameProcessor = frameProcessor;
            return this;
        }

        public Builder lensPosition(LensPosition lensPosition) {
            mLensPosition = lensPosition;
            return this;
        }

        public Fotoapparat build() {
            return new Fotoapparat(this);
        }
    }
}
