package com.ralvivan;

import android.content.Context;

import com.ralvivan.support.openapi.onu.IConfigure;
import com.ralvivan.support.openapi.onu.ONUHelper;
import com.ralvivan.support.openapi.onu.OnuConst;

import java.io.IOException;

/**
 * Powers the ONU through the platform's power controls and drives it over a telnet channel.
 */
public class OnuControlImpl implements OnuControl {
    private static final int CONNECT_ATTEMPTS = 3;
    private final PowerControls power;
    private final TelnetChannel channel;
    private final Configure configure;
    private ONUHelper.OnuStateListener listener;

    public OnuControlImpl(Context context, PowerControls power, TelnetChannel channel) {
        this.power = power;
        this.channel = channel;
        this.configure = new Configure(channel);
    }

    @Override
    public void setStateListener(ONUHelper.OnuStateListener listener) {
        this.listener = listener;
    }

    @Override
    public OnuConst.ErrorNO init(OnuConst.PonType ponType, boolean restore, Object options) {
        if (!power.isPowerOn() && !power.powerOn()) return OnuConst.ErrorNO.FAIL_POWER_ON;
        IOException error = null;
        for (int i = 0; i < CONNECT_ATTEMPTS && !channel.isConnected(); i++) {
            try {
                channel.connect();
            } catch (IOException e) {
                error = e;
            }
        }
        if (!channel.isConnected()) {
            if (listener != null) listener.onOnuConnectionError(error);
            return OnuConst.ErrorNO.FAIL_TELNET;
        }
        try {
            if (restore && !configure.reset()) return OnuConst.ErrorNO.FAIL_RESTORE;
        } catch (IOException | InterruptedException e) {
            if (listener != null) listener.onOnuConnectionError(e);
            return OnuConst.ErrorNO.FAIL_RESTORE;
        }
        return OnuConst.ErrorNO.SUCCESS;
    }

    @Override
    public boolean destroy() {
        channel.close();
        return power.powerOff();
    }

    @Override
    public IConfigure getConfigure() {
        return configure;
    }
}
