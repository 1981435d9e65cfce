package com.ralvivan;

import android.content.Context;

import com.ralvivan.support.util.Logger;
import com.ralvivan.support.util.WifiConnector;

/**
 * Telnet channel to the ONU inside a box: joins the box's Wi-Fi access point, then connects to the
 * box's address on the telnet port.
 */
public final class TelnetChannelFactory {
    public static TelnetChannel create(Context context, String ip, String apName) {
        if (apName != null && !WifiConnector.isConnectedTo(context, apName) && !WifiConnector.connectWifi(context, apName, null)) {
            Logger.e("TelnetChannelFactory", "cannot join " + apName);
        }
        return new DefaultTelnetChannel(ip, 23);
    }
}
