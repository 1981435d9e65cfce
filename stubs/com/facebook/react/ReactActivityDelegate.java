package com.facebook.react;

/**
 * Stand-in for React Native's ReactActivityDelegate: creates the root view, starts the host's React context (no JS
 * runs) and shows the root view in the activity.
 */
public class ReactActivityDelegate {
    private final ReactActivity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(mActivity);
    }

    void onCreate() {
        ReactRootView rootView = createRootView();
        rootView.startReactApplication(mActivity.getReactNativeHost().getReactInstanceManager(), mMainComponentName);
        mActivity.setContentView(rootView);
    }
}
