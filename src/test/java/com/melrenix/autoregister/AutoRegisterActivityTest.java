package com.melrenix.autoregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.pelbevia.hnsg.R;
import com.ralvivan.OnuManager;
import com.ralvivan.OnuStandIn;
import com.ralvivan.support.util.SystemProps;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AutoRegisterActivityTest {
    private OnuStandIn onu;
    private HttpServer server;
    private final AtomicReference<String> uploaded = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        onu = new OnuStandIn(OnuStandIn.Vendor.BROADCOM, "1234567890", "secret");
        SystemProps.set("persist.onu.host", "127.0.0.1");
        SystemProps.set("persist.onu.port", String.valueOf(onu.getPort()));
        SystemProps.set("persist.onu.retries", "1");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            uploaded.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        OnuManager.getInstance().shutdown(true);
        onu.close();
        server.stop(0);
    }

    /** Starts the screen as autoRegisnTest does and waits until its last line is the given text. */
    private String run(Intent intent, String last) throws InterruptedException {
        TextView steps = Robolectric.buildActivity(AutoRegisterActivity.class, intent).setup().get()
                .findViewById(R.id.text_auto_register_steps);
        BooleanSupplier done = () -> steps.getText().toString().endsWith(last + "\n");
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return steps.getText().toString();
    }

    @Test
    public void registersTheLoidAndUploadsTheLog() throws Exception {
        Intent intent = new Intent().putExtra("loid", "1234567890").putExtra("account", "secret")
                .putExtra("serverUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
        String steps = run(intent, "日志已上传");
        assertTrue(steps, steps.contains("注册状态：SUCCESS\n注册成功\n"));
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                AutoRegisterActivity.LOG_NAME).toPath()), StandardCharsets.UTF_8);
        assertEquals(steps.replace("\n", "\r\n"), log);
        assertTrue(uploaded.get(), uploaded.get().contains("name=\"fileUpload\""));
        assertTrue(uploaded.get(), uploaded.get().contains(log.replace("日志已上传\r\n", "")));
    }

    @Test
    public void refusedLoidEndsInTheReportedFailure() throws Exception {
        String steps = run(new Intent().putExtra("loid", "0000000000").putExtra("account", "secret"), "注册失败");
        assertTrue(steps, steps.contains("开始注册：LOID 0000000000\n"));
        assertTrue(steps, steps.endsWith("注册状态：FAILED\n注册失败\n"));
        assertEquals(null, uploaded.get());
    }
}
