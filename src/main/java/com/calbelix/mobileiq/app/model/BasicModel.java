/*
 * Gives each model a background handler whose messages run on an executor, plus a main-thread
 * handler; both are bound to the main looper. Subclasses post to getExecutorHandler and implement
 * handleMessage2, while messages sent to getMainHandler go to handleBackgroundMessage on the main
 * thread. onStop shuts the executor down and nulls both handlers. After that, sends are refused
 * and queued messages are dropped, so callers must check getExecutorHandler for null once the
 * model is stopped.
 */
package com.calbelix.mobileiq.app.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calbelix.mobileiq.app.ModelListener.ResultCallback;
import com.calbelix.mobileiq.app.contract.ModelBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BasicModel implements ModelBase {

    private final static String TAG = "BasicModel";

    public static final int TYPE_NONE = -1;

    public static final int TYPE_SINGLE_THREAD = 1;

    public static final int TYPE_CACHED = 0;

    /**
     * Null when built with TYPE_NONE; executorHandler then runs its messages on the main thread.
     */
    private ExecutorService executor;

    private Handler executorHandler;

    private Handler mainHandler;

    private ResultCallback callback;

    private boolean destroyed = false;

    /**
     * 基本类。暂时只维护两个handler，main和异步线程
     * 
     * @param threadCount 异步线程个数。0表示最大数，-1表示不启动线程。
     */
    public BasicModel(int threadCount) {
        if (threadCount != TYPE_NONE) {
            if (threadCount == TYPE_CACHED) {
                executor = Executors.newCachedThreadPool();
            } else if (threadCount == TYPE_SINGLE_THREAD) {
                executor = Executors.newSingleThreadExecutor();
            } else {
                // Any count other than -1, 0 and 1 becomes a fixed pool; for example, 4 gives four
                // threads. With more than one thread, messages can run concurrently and out of
                // order.
                executor = Executors.newFixedThreadPool(threadCount);
            }
        }
        executorHandler = new ExecutorHandler();
        mainHandler = new MainHandler();
    }

    public BasicModel() {
        this(TYPE_SINGLE_THREAD);
    }

    protected Handler getExecutorHandler() {
        return executorHandler;
    }

    protected Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public void onCreate() {
        // ignore
    }

    @Override
    public void onStart() {
        // ignore
    }

    @Override
    public void onResume() {
        // ignore
    }

    @Override
    public void onPause() {
        // ignore
    }

    @Override
    public void onStop() {
        // Only the first call has an effect; shutdownNow also interrupts messages that are
        // running.
        if (!destroyed) {
            destroyed = true;

            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
            executorHandler = null;
            mainHandler = null;
        }
    }

    protected boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void dispatch(ResultCallback listener, int cmd, Bundle bundle) {}

    @Override
    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    protected ResultCallback getCallback() {
        return callback;
    }

    @Override
    public Object request(int cmd, Bundle bundle) {
        return null;
    }

    @Override
    public void onRestore(Bundle savedInstanceState) {}

    protected abstract void handleMessage2(Message msg);

    protected void handleBackgroundMessage(Message msg) {
    }

    private class ExecutorHandler extends Handler {

        public ExecutorHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // Refused after onStop, so the send returns false.
            return !destroyed && super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (destroyed) {
                return;
            }

            if (executor == null) {
                super.dispatchMessage(msg);
            } else if (msg.getCallback() != null) {
                // A posted Runnable runs on the executor as it is.
                executor.execute(msg.getCallback());
            } else {
                // The Looper recycles the original message once dispatchMessage returns, so a copy
                // goes to the executor and MessageRunnable recycles it after use.
                executor.execute(new MessageRunnable(Message.obtain(msg)));
            }
        }

        @Override
        public void handleMessage(Message msg) {
            handleMessage2(msg);
        }
    }

    private class MainHandler extends Handler {

        public MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            return !destroyed && super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (!destroyed) {
                super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            handleBackgroundMessage(msg);
        }
    }

    private class MessageRunnable implements Runnable {
        private Message message;

        MessageRunnable(Message msg) {
            message = msg;
        }

        @Override
        public void run() {
            // Checked again because onStop may have run while the message waited in the executor
            // queue; the copy is recycled either way.
            if (!destroyed) {
                handleMessage2(message);
            }
            message.recycle();
        }
    }
}
