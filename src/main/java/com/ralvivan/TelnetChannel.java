package com.ralvivan;

import java.io.IOException;

/**
 * The telnet link ONUHelper drives the ONU through.
 */
public interface TelnetChannel {
    boolean isConnected();

    void connect() throws IOException;

    void close();

    /** Sends one command line and returns the ONU's reply up to its prompt. */
    String exchange(String command, int timeoutMs) throws IOException;
}
