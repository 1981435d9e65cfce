package com.calbelix.mobileiq.app.contract2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A background test parked in the registry survives its screen coming back and leaving again. */
@RunWith(RobolectricTestRunner.class)
public class ViewRegistryTest {

    static class Parked implements BaseView {
        int destroyed;

        @Override public void destroy() { destroyed++; }
        @Override public Object request(int type, Bundle args) { return null; }
        @Override public void dispatch(ResultCallback callback, int type, Bundle data) { }
        @Override public void onRestore(Bundle savedInstanceState) { }
        @Override public void onCreate() { }
        @Override public void onStart() { }
        @Override public void onResume() { }
        @Override public void onPause() { }
        @Override public void onStop() { }
    }

    @After
    public void clear() {
        ViewRegistry.getInstance().clear();
    }

    @Test
    public void reRegisteringKeepsTheEntryAndReplacingDestroysTheOldOne() {
        ViewRegistry registry = ViewRegistry.getInstance();
        Parked running = new Parked();
        assertTrue(registry.register("speed_test", running));
        assertTrue(registry.register("speed_test", registry.get("speed_test")));
        assertEquals(0, running.destroyed);

        Parked next = new Parked();
        registry.register("speed_test", next);
        assertEquals(1, running.destroyed);
        assertSame(next, registry.get("speed_test"));
        assertFalse(registry.register("", next));

        registry.clear();
        assertEquals(1, next.destroyed);
    }
}
