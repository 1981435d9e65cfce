package io.fotoapparat.result;

/** Stand-in for fotoapparat's PendingResult: the stand-in camera has its results at once. */
public class PendingResult<T> {
    private final T mResult;

    PendingResult(T result) {
        mResult = result;
    }

    public void whenDone(WhenDoneListener<T> listener) {
        listener.whenDone(mResult);
    }
}
