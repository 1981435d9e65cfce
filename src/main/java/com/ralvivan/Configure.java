package com.ralvivan;

import com.ralvivan.support.openapi.onu.IConfigure;

import java.io.IOException;

/**
 * Reboot and factory reset of the ONU over its telnet channel.
 */
public class Configure implements IConfigure {
    private static final int TIMEOUT = 10000;
    private final TelnetChannel channel;

    Configure(TelnetChannel channel) {
        this.channel = channel;
    }

    @Override
    public boolean reboot() throws IOException, InterruptedException {
        channel.exchange("reboot", TIMEOUT);
        return true;
    }

    /** Restores the factory settings; true unless the ONU reports an error. */
    @Override
    public boolean reset() throws IOException, InterruptedException {
        String reply = channel.exchange("restoredefault", TIMEOUT);
        return !reply.toLowerCase().contains("error") && !reply.contains("not found");
    }
}
