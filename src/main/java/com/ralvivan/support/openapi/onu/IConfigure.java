package com.ralvivan.support.openapi.onu;

import java.io.IOException;

/**
 * Configuration calls ONUHelper offers on an initialised ONU.
 */
public interface IConfigure {
    boolean reboot() throws IOException, InterruptedException;

    boolean reset() throws IOException, InterruptedException;
}
