// Stand-in for the link to a box's microcontroller (Bluetooth SPP in the tester boxes): the
// interface the box library's channel offers.
package com.ralvivan;

import java.io.IOException;

public interface ScmChannel {
    boolean isConnected();

    void connect() throws IOException;

    /** Readies the connected link for framed exchanges. */
    void prepare() throws IOException;

    void close();

    void send(byte[] data) throws IOException;

    byte[] receive(long timeoutMs) throws IOException;
}
