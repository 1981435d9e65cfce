package com.ralvivan;

import java.io.IOException;

/**
 * A telnet session to the ONU. The login and manager code call it as isConnected/close/exchange/
 * readUntil; those are the same operations as isReady/disconnect/execute/expect.
 */
public interface TelnetSession {
    void connect() throws IOException;

    void disconnect() throws IOException;

    /** Sends one line and waits up to timeout ms for one of the patterns (shell prompts when none). */
    String execute(String command, int timeout, String... expectString) throws IOException;

    /** Gathers output until one of the patterns shows. */
    String expect(String... expectString) throws IOException;

    boolean isReady();

    default boolean isConnected() {
        return isReady();
    }

    default void close() throws IOException {
        disconnect();
    }

    default String exchange(String command, int timeout, String[] expectString) throws IOException {
        return execute(command, timeout, expectString);
    }

    default String readUntil(String[] expectString) throws IOException {
        return expect(expectString);
    }
}
