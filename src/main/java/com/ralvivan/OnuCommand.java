package com.ralvivan;

/**
 * A vendor's command set as the session keep-alive sees it.
 */
public interface OnuCommand {
    /** Sends one harmless command; true when the ONU answered it. */
    boolean sendHeartbeat() throws Exception;
}
