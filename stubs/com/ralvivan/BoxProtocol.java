// Stand-in for the framing of the box microcontroller's commands (device info, access point on and
// off, time setting). The real framing is not known here: a frame is the command name, a ':' and
// the JSON body; an acknowledgement is "ACK:" with the command name.
package com.ralvivan;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public enum BoxProtocol {
    DEVICE_INFO, AP_ON, AP_OFF, INIT_DEVICE;

    public byte[] encode() {
        return wrap("");
    }

    public byte[] wrap(String json) {
        return (name() + ":" + json).getBytes(StandardCharsets.UTF_8);
    }

    public boolean isAck(byte[] reply) {
        return reply != null && Arrays.equals(reply, ("ACK:" + name()).getBytes(StandardCharsets.UTF_8));
    }

    /** The box's reply to DEVICE_INFO: its address and its access point's name. */
    public static class DeviceInfo {
        private String address;
        private String credentials;

        public String getAddress() {
            return address;
        }

        public String getCredentials() {
            return credentials;
        }

        @Override
        public String toString() {
            return "DeviceInfo{address=" + address + ", ap=" + credentials + '}';
        }
    }

    public static class InitDevice {
        private String timestamp;

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }
}
