package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for fotoapparat's PendingResult: the stand-in camera has its results at once and, as
 * the library does, hands them to the listener later on the main thread.
 */
public class PendingResult<T> {
    private final T mResult;

    PendingResult(T result) {
        mResult = result;
    }

    public void whenDone(WhenDoneListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.whenDone(mResult));
    }
}
