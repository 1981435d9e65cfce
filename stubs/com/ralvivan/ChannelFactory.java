// Stand-in for the box library's Bluetooth channel factory. This machine has no Bluetooth: the
// channel never connects, and every exchange fails with an IOException. On the ST113 box the same
// link also carries the telnet session, so the channel is a TelnetChannel too.
package com.ralvivan;

import java.io.IOException;

public final class ChannelFactory {
    public static ScmChannel create(String btMac) {
        return new SppChannel(btMac);
    }

    static final class SppChannel implements ScmChannel, TelnetChannel {
        private final String mac;

        SppChannel(String mac) {
            this.mac = mac;
        }

        public boolean isConnected() {
            return false;
        }

        public void connect() throws IOException {
            throw new IOException("no Bluetooth link to " + mac);
        }

        public void prepare() throws IOException {
            throw new IOException("not connected");
        }

        public void close() {
        }

        public void send(byte[] data) throws IOException {
            throw new IOException("not connected");
        }

        public byte[] receive(long timeoutMs) throws IOException {
            throw new IOException("not connected");
        }

        public String exchange(String command, int timeoutMs) throws IOException {
            throw new IOException("not connected");
        }
    }
}
