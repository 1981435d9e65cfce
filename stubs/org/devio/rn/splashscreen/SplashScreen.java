package org.devio.rn.splashscreen;

import android.app.Activity;

/**
 * Stand-in for react-native-splash-screen: the real one covers the activity until JS hides it; with no JS here a
 * splash would never go, so none is shown.
 */
public class SplashScreen {
    public static void show(Activity activity) {
    }
}
