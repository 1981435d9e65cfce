package com.calbelix.ndk.agent;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the native measurement agent (libcloudagent.so), which cannot load on the
 * test JVM: the constructor loads nothing. With the package instrumented
 * (instrumentedPackages = "com.calbelix.ndk.agent") Robolectric turns the native methods into
 * ones that return 0, false or null.
 */
@Implements(Agent.class)
public class ShadowAgent {

    @Implementation
    protected void __constructor__(Context context) {
    }
}
