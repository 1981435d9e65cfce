package com.calbelix.mobileiq.app.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.calbelix.common.ResourceLoader;
import com.calbelix.mobileiq.app.view.InputView;
import com.calbelix.mobileiq.sdk.IManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The welcome screen's start-up: the presenter, bound to its activity, refreshes the server
 * config through WelcomeModel, streams the status texts to the screen, and dies with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationPresenterTest {

    public static class WelcomeHost extends Activity implements InputView {
        final List<String> texts = new ArrayList<>();
        int confirmed;
        int cancelled;
        int reset;
        ConfigurationPresenter presenter;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            presenter = new ConfigurationPresenter(this);
        }

        @Override public void onInput(String data) { texts.add(data); }
        @Override public void onConfirm() { confirmed++; }
        @Override public void onCancel() { cancelled++; }
        @Override public void onReset() { reset++; }
    }

    private ServerSocket server;
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void tearDown() throws Exception {
        IManager manager = IManager.ManagerHolder.requireInstance();
        if (manager != null) manager.close();
        if (server != null) server.close();
    }

    @Test
    public void refreshReportsAFailedServerAndTheHostDestroysThePresenter() throws Exception {
        // The server stand-in answers every request with 503, so the config cannot be pulled.
        server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread responder = new Thread(this::refuseAll);
        responder.setDaemon(true);
        responder.start();
        IManager manager = IManager.ManagerHolder.getInstance(RuntimeEnvironment.getApplication());
        manager.putSetting("isUsePersistServer", true);
        manager.setDefaultServer("http://127.0.0.1:" + server.getLocalPort());

        ActivityController<WelcomeHost> controller = Robolectric.buildActivity(WelcomeHost.class).setup();
        WelcomeHost host = controller.get();
        host.presenter.refresh();
        for (int i = 0; i < 200 && host.cancelled + host.confirmed == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(requests.get() > 0);
        assertEquals(1, host.cancelled);
        assertEquals(0, host.confirmed);
        assertEquals(ResourceLoader.getString("app_initialize_pull_server_config"), host.texts.get(0));
        assertEquals(ResourceLoader.getString("app_initialize_failed_server_config"), host.texts.get(1));
        assertEquals(ResourceLoader.getString("app_initialize_finished"), host.texts.get(2));

        ConfigurationPresenter presenter = host.presenter;
        controller.pause().stop().destroy();
        assertTrue(presenter.isDestroyed());
        assertNull(presenter.getModel());
    }

    private void refuseAll() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) {
                    int c = in.read();
                    if (c < 0) break;
                    head.append((char) c);
                }
                requests.incrementAndGet();
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (Exception e) {
                return;
            }
        }
    }
}
