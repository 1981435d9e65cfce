package com.calbelix.mobileiq.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.calbelix.mobileiq.task.Task;
import com.calbelix.ndk.testagent.TestAgent;
import com.calbelix.platformserver.PlatformServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;

/**
 * For tests: starts the platform server stand-in (stubs/) on 127.0.0.1 and joins the SDK to it
 * through its own calls. {@link #start()} gives a server on a free port with the data in
 * stubs/platform-server; {@link #connect(PlatformServer)} builds the manager and switches it to
 * that server (IManager.switchServer), asserting success; {@link #await(Consumer)} runs an SDK
 * call that reports through a Task.TaskCallback and returns the callback's Bundle;
 * {@link #idleUntil(BooleanSupplier)} runs the main looper until a condition holds. Stop the
 * server and close the manager after the test ({@link #close(PlatformServer)}).
 */
public final class PlatformServerSupport {

    private PlatformServerSupport() {
    }

    public static PlatformServer start() throws Exception {
        return PlatformServer.start(0, new File("stubs/platform-server"));
    }

    /** A copy of the server's data, for a test that changes it. */
    public static Path copyData() throws Exception {
        Path data = Files.createTempDirectory("platform-server");
        try (Stream<Path> files = Files.walk(new File("stubs/platform-server").toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(new File("stubs/platform-server").toPath().relativize(from).toString());
                if (!Files.isDirectory(to)) Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return data;
    }

    public static IManager connect(PlatformServer server) {
        // A device has storage: the feedback's device stats divide by its size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 400);
        IManager manager = SdkTestSupport.startManager();
        Bundle result = await(cb -> manager.switchServer(server.url(), cb));
        assertTrue("switchServer to " + server.url(), result.getBoolean("result_success"));
        return manager;
    }

    /**
     * The agent registers at its config file's ServerPort (AgentServiceConfig's copy of cloudagent.json in the
     * cache): the file names the server's port, and the agent, restarted, reads it.
     */
    public static void pointAgent(IManager manager, PlatformServer server) throws Exception {
        Path cfg = new File(manager.getContext().getCacheDir(), "config/cloudagent.json").toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(cfg), StandardCharsets.UTF_8));
        Files.write(cfg, json.put("ServerPort", server.port()).toString().getBytes(StandardCharsets.UTF_8));
        TestAgent agent = manager.getTestAgent();
        assertTrue(agent.startAgent());
    }

    /** Waits up to 30 s for the callback, running the main looper meanwhile. */
    public static Bundle await(Consumer<Task.TaskCallback> call) {
        BlockingQueue<Bundle> results = new ArrayBlockingQueue<>(1);
        call.accept((task, bundle) -> results.offer(bundle == null ? new Bundle() : bundle));
        long end = System.currentTimeMillis() + 30_000;
        Bundle result = null;
        try {
            while (result == null && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                result = results.poll(50, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no callback within 30 s", result);
        return result;
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public static void close(PlatformServer server) {
        SdkTestSupport.stopManager();
        if (server != null) {
            server.stop();
        }
    }
}
