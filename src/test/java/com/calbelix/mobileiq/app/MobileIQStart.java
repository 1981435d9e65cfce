package com.calbelix.mobileiq.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.activity.WelcomeActivity;
import com.calbelix.mobileiq.appconfig.Module;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The MobileIQ app's start (README): under Robolectric with MobileIQApplication as the Application
 * it starts WelcomeActivity, lets it run for -Dwait ms (default 15000) or until it opens the main
 * screen, starts that screen, prints the visible texts and saves target/mobileiq-start.png; with
 * -Dmodule=Name it then taps that module's tile and starts what the tap opens
 * (target/mobileiq-module.png). The server is app_config's, 127.0.0.1:28080: start the platform
 * server stand-in there first. Run: {@code mvn -o -ntp test -Dtest=MobileIQStart -Dmodule=Setting}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MobileIQStart {

    @Test
    public void start() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = runUntilStarted(welcome, Long.getLong("wait", 15000));
        show(welcome, "welcome");
        if (next == null) {
            return;
        }
        Activity main = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        Intent opened = runUntilStarted(main, 1500);
        show(main, "start");
        String name = System.getProperty("module");
        if (name == null) {
            return;
        }
        GridView grid = main.findViewById(R.id.module_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (name.equals(((Module) grid.getItemAtPosition(i)).getName())) {
                System.out.println("tap: " + name);
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        opened = runUntilStarted(main, 1500);
        if (opened != null) {
            Activity module = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
            runUntilStarted(module, 1500);
            show(module, "module");
        }
    }

    /** Runs the main looper for up to waitMs, until the activity or the app starts another activity. */
    private static Intent runUntilStarted(Activity activity, long waitMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            started = started != null ? started : shadowOf(activity.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println("started activity: " + started + " extras " + started.getExtras());
                return started;
            }
        }
        return null;
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("screen: " + activity.getComponentName().getShortClassName());
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap screenshot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/mobileiq-" + name + ".png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/mobileiq-" + name + ".png");
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
