package com.ralvivan;

import com.ralvivan.support.util.Logger;

/**
 * Makes the telnet session to the ONU ({@link TelnetSession2}); null when the client cannot be set up.
 * The timeout is not the session's: it connects within its own 2 s, and each exchange gives its own.
 */
final class TelnetConnectorFactory {
    static TelnetSession create(String host, int port, int timeout, SessionListener listener) {
        try {
            return new TelnetSession2(host, port, listener);
        } catch (Exception e) {
            Logger.e("TelnetConnectorFactory", e);
            return null;
        }
    }
}
