package com.melrenix.autoregister;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbelix.platformserver.PlatformServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WriteTxtToFileTest {

    @Test
    public void theWrittenLogIsUploadedAsTheFileUploadPart() throws Exception {
        PlatformServer server = PlatformServer.start(0, new File("stubs/platform-server"));
        try {
            String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/autoregister/";
            WriteTxtToFile writer = new WriteTxtToFile();
            writer.writeTextLine("ONU 1 registered", dir, "log.txt");
            writer.writeTextLine("ONU 2 failed", dir, "log.txt");

            assertTrue(writer.snedText(server.url() + "/fileUpload", dir + "log.txt", "log.txt"));
            assertArrayEquals(Files.readAllBytes(new File(dir, "log.txt").toPath()), server.upload("log.txt"));
            assertArrayEquals("ONU 1 registered\r\nONU 2 failed\r\n".getBytes(StandardCharsets.UTF_8), server.upload("log.txt"));
            assertFalse(writer.snedText(server.url() + "/fileUpload", dir + "missing.txt", "missing.txt"));
        } finally {
            server.stop();
        }
    }
}
