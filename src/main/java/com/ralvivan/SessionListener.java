package com.ralvivan;

/**
 * Events of a telnet session. The session reports them as onConnecting/onKeepAlive/onIdleTimeout/
 * onCommand/onResponse/onError, which reach the session* and message* methods below.
 */
public interface SessionListener {
    void sessionCreated();

    void sessionOpened();

    void sessionClosed();

    /** The session was idle for the idle timeout; the listener may send a heartbeat. */
    void sessionIdle();

    void messageReceived(Object msg);

    void messageSent(Object msg);

    void exceptionCaught(Exception e);

    default void onConnecting() {
        sessionCreated();
    }

    default void onKeepAlive() {
        sessionOpened();
    }

    default void onIdleTimeout() {
        sessionIdle();
    }

    default void onCommand(String line) {
        messageSent(line);
    }

    default void onResponse(String text) {
        messageReceived(text);
    }

    default void onError(Exception e) {
        exceptionCaught(e);
    }
}
