/*
 * Lazily created, process-wide registry of tests kept in a synchronized map by string key.
 * Registering a test also attaches a shared status tracker, which removes the test from the map
 * when it reports STATUS_DESTROY. Putting a different test under a key that is in use closes the
 * old one, and clear() closes every registered test before emptying the map.
 */
package com.calbelix.ndk.test;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestManager {

    private static TestManager instance;

    private Test.TestStatusTracker mTestStatusTracker;
    private Map<String, Test> mTesters;

    private TestManager() {

        mTestStatusTracker = new TestStatusTracker();
        mTesters = Collections.synchronizedMap(new HashMap<String, Test>());
    }

    public boolean invokeManage(Test test) {
        if (test != null) {
            // The key comes from toString, so registering the same instance twice maps to the same
            // key, as long as toString does not change.
            return invokeManage(test.toString(), test);
        }
        return false;
    }

    public boolean invokeManage(String key, Test test) {
        if (!TextUtils.isEmpty(key) && test != null) {
            put(key, test);
            test.addStatusTracker(mTestStatusTracker);
            return true;
        }
        return false;
    }

    private boolean put(String key, Test test) {
        if (!TextUtils.isEmpty(key) && test != null) {
            Test oldTest = mTesters.put(key, test);
            // Closes a replaced test only when it is a different instance, so registering the same
            // test again under its key leaves it open.
            if (oldTest != null && oldTest != test) {
                oldTest.close();
            }
            return true;
        }
        return false;
    }

    public Test get(String key) {
        return mTesters.get(key);
    }

    /**
     * Removes the entry without closing the test or detaching the status tracker.
     */
    public Test remove(String key) {
        Test test = mTesters.remove(key);
        return test;
    }

    public synchronized Test remove(Test test) {
        if (test != null) {
            // Works on a copy of the keys, because entries are removed during the loop. Every key
            // mapped to an equal test is removed, not just the first one.
            Set<String> keySet = new HashSet<String>();
            keySet.addAll(mTesters.keySet());
            for (String key : keySet) {
                Test indexTest = mTesters.get(key);
                if (test.equals(indexTest)) {
                    remove(key);
                }
            }

        }
        return test;
    }

    public void clear() {
        // Closing runs on a copied list, so changes to the map while tests close do not affect
        // this loop.
        List<Test> tests = new ArrayList<Test>();
        tests.addAll(mTesters.values());
        for (Test test : tests) {
            if (test != null)
                test.close();
        }
        mTesters.clear();
    }

    private class TestStatusTracker implements Test.TestStatusTracker {

        @Override
        public void onStatusChanged(Test test, int status) {
            // Only the destroy status removes a test. The other status changes leave it
            // registered.
            if (status == Test.TestStatus.STATUS_DESTROY) {
                remove(test);
            }
        }

    }

    public static synchronized TestManager get() {
        if (instance == null) {
            instance = new TestManager();
        }
        return instance;
    }

}
