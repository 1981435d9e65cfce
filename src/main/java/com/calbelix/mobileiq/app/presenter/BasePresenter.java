package com.calbelix.mobileiq.app.presenter;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calbelix.mobileiq.app.contract.ModelBase;
import com.calbelix.mobileiq.app.contract2.BaseView;

/**
 * Joins a view (the screen) with its model. Model callbacks are moved onto the main thread and
 * handed to the hooks onNotify (success), onResult (update), onFinished (complete) and onError
 * (failure), each after onMessage. Messages sent to getHandler() arrive in handleMessage2.
 * <p>
 * When bound, the presenter follows the view's host (an Activity or a Fragment) with the
 * LifecycleObserver names one step behind the host's: host onCreate = onRestore, onStart =
 * onCreate, onResume = onStart, onPause = onResume, onStop = onPause and onDestroy = onStop,
 * which destroys the presenter. Unbound, it outlives its screen until destroy() is called.
 */
public abstract class BasePresenter<V extends com.calbelix.mobileiq.app.view.BaseView, M extends ModelBase>
        implements BaseView {

    private V view;
    private M model;
    private boolean destroyed = false;
    private HostBinding binding;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!destroyed) {
                handleMessage2(msg);
            }
        }
    };

    private final ResultCallback modelCallback = new ResultCallback() {
        @Override
        public void onSuccess(int type, Bundle result) {
            deliver(0, type, result);
        }

        @Override
        public void onFailure(int type, Bundle result) {
            deliver(3, type, result);
        }

        @Override
        public void onUpdate(int type, Bundle result) {
            deliver(1, type, result);
        }

        @Override
        public void onComplete(int type, Bundle result) {
            deliver(2, type, result);
        }
    };

    public BasePresenter(V view, M model) {
        this(view, model, true);
    }

    public BasePresenter(V view, M model, boolean bind) {
        this.view = view;
        this.model = model;
        if (model != null) {
            model.setCallback(modelCallback);
        }
        if (bind) {
            binding = HostBinding.bind(this, view);
        }
    }

    public V getView() {
        return view;
    }

    public void setView(V view) {
        this.view = view;
    }

    public void attachView(V view) {
        setView(view);
    }

    public M getModel() {
        return model;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    protected void handleMessage2(Message msg) {
    }

    private void deliver(final int channel, final int type, final Bundle data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                onMessage(type, data);
                switch (channel) {
                    case 0:
                        onNotify(type, data);
                        break;
                    case 1:
                        onResult(type, data);
                        break;
                    case 2:
                        onFinished(type, data);
                        break;
                    default:
                        onError(type, data);
                        break;
                }
            }
        });
    }

    /** Runs before the hook of every model event. */
    protected void onMessage(int type, Bundle data) {
    }

    /** The model's onSuccess. */
    protected void onNotify(int type, Bundle data) {
    }

    /** The model's onUpdate. */
    protected void onResult(int type, Bundle data) {
    }

    /** The model's onComplete. */
    protected void onFinished(int type, Bundle data) {
    }

    /** The model's onFailure. */
    protected void onError(int type, Bundle data) {
    }

    @Override
    public Object request(int type, Bundle args) {
        return model == null ? null : model.request(type, args);
    }

    @Override
    public void dispatch(ResultCallback callback, int type, Bundle data) {
        if (model != null) {
            model.dispatch(callback, type, data);
        }
    }

    @Override
    public void onRestore(Bundle savedInstanceState) {
        if (model != null) {
            model.onRestore(savedInstanceState);
        }
    }

    @Override
    public void onCreate() {
        if (model != null) {
            model.onCreate();
        }
    }

    @Override
    public void onStart() {
        if (model != null) {
            model.onStart();
        }
    }

    @Override
    public void onResume() {
        if (model != null) {
            model.onResume();
        }
    }

    @Override
    public void onPause() {
        if (model != null) {
            model.onPause();
        }
    }

    /** The last step: stops the model, drops pending messages and unbinds from the host. */
    @Override
    public void onStop() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (binding != null) {
            binding.unbind();
            binding = null;
        }
        if (model != null) {
            model.onStop();
        }
        model = null;
        view = null;
    }

    @Override
    public void destroy() {
        onStop();
    }

    /**
     * Registers for the host's lifecycle. The host was created before its presenter, so the
     * created step is replayed before the first host event, or on the next main-loop turn.
     */
    private abstract static class HostBinding {
        final BasePresenter<?, ?> presenter;
        private boolean created;

        HostBinding(BasePresenter<?, ?> presenter) {
            this.presenter = presenter;
        }

        static HostBinding bind(BasePresenter<?, ?> presenter, Object host) {
            HostBinding binding = null;
            if (host instanceof Activity) {
                binding = new ActivityBinding(presenter, (Activity) host);
            } else if (host instanceof Fragment && ((Fragment) host).getFragmentManager() != null) {
                binding = new FragmentBinding(presenter, (Fragment) host);
            }
            if (binding != null) {
                final HostBinding b = binding;
                presenter.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        b.ensureCreated();
                    }
                });
            }
            return binding;
        }

        void ensureCreated() {
            if (!created && !presenter.destroyed) {
                created = true;
                presenter.onRestore(null);
                if (isResumed()) {
                    presenter.onCreate();
                    presenter.onStart();
                }
            }
        }

        void event(int step) {
            if (presenter.destroyed) {
                return;
            }
            if (step > 0) {
                ensureCreated();
            }
            switch (step) {
                case 1:
                    presenter.onCreate();
                    break;
                case 2:
                    presenter.onStart();
                    break;
                case 3:
                    presenter.onResume();
                    break;
                case 4:
                    presenter.onPause();
                    break;
                case 5:
                    presenter.onStop();
                    break;
            }
        }

        abstract boolean isResumed();

        abstract void unbind();
    }

    private static class ActivityBinding extends HostBinding implements Application.ActivityLifecycleCallbacks {
        private final Activity host;

        ActivityBinding(BasePresenter<?, ?> presenter, Activity host) {
            super(presenter);
            this.host = host;
            host.getApplication().registerActivityLifecycleCallbacks(this);
        }

        @Override
        boolean isResumed() {
            return false;
        }

        @Override
        void unbind() {
            host.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity == host) event(1);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == host) event(2);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == host) event(3);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity == host) event(4);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == host) event(5);
        }
    }

    private static class FragmentBinding extends HostBinding {
        private final Fragment host;
        private final FragmentManager manager;
        private final FragmentManager.FragmentLifecycleCallbacks callbacks =
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentStarted(FragmentManager fm, Fragment f) {
                        if (f == host) event(1);
                    }

                    @Override
                    public void onFragmentResumed(FragmentManager fm, Fragment f) {
                        if (f == host) event(2);
                    }

                    @Override
                    public void onFragmentPaused(FragmentManager fm, Fragment f) {
                        if (f == host) event(3);
                    }

                    @Override
                    public void onFragmentStopped(FragmentManager fm, Fragment f) {
                        if (f == host) event(4);
                    }

                    @Override
                    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                        if (f == host) event(5);
                    }
                };

        FragmentBinding(BasePresenter<?, ?> presenter, Fragment host) {
            super(presenter);
            this.host = host;
            this.manager = host.getFragmentManager();
            manager.registerFragmentLifecycleCallbacks(callbacks, false);
        }

        @Override
        boolean isResumed() {
            return host.isResumed();
        }

        @Override
        void unbind() {
            manager.unregisterFragmentLifecycleCallbacks(callbacks);
        }
    }
}
