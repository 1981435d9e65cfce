/*
 * Callbacks a component receives as its host moves through lifecycle stages, plus a restore step
 * from a saved Bundle.
 */
package com.calbelix.mobileiq.app;

import android.os.Bundle;

public interface LifecycleObserver {
    public void onRestore(Bundle savedInstanceState);
    public void onCreate();
    public void onStart();
    public void onResume();
    public void onPause();
    public void onStop();

    /**
     * Each value is a single distinct bit, spaced five positions apart, so several events can be
     * combined in one int mask.
     */
    enum LifecycleEvent {
        ON_CREATE(1),
        ON_START(1<<5),
        ON_RESUME(1<<10),
        ON_PAUSE(1<<15),
        ON_STOP(1<<20),
        ON_DESTROY(1<<25);
        public final int value;
        LifecycleEvent(int value) {
            this.value = value;
        }
    }
}
