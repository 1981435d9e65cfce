package com.ralvivan;

import com.ralvivan.support.onu.bean.BeanOnuInfo;
import com.ralvivan.support.util.Logger;

import java.io.IOException;

/**
 * Telnet channel of the PDA to its ONU, at the address the settings give (see {@link BeanOnuInfo}).
 */
public class DefaultTelnetChannel implements TelnetChannel {
    private final TelnetSession session;

    public DefaultTelnetChannel() {
        this(new BeanOnuInfo());
    }

    private DefaultTelnetChannel(BeanOnuInfo settings) {
        this(settings.host, settings.port);
    }

    DefaultTelnetChannel(String host, int port) {
        session = TelnetConnectorFactory.create(host, port, 0, null);
    }

    @Override
    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    @Override
    public void connect() throws IOException {
        if (session == null) throw new IOException("telnet client unavailable");
        session.connect();
    }

    @Override
    public void close() {
        try {
            if (session != null) session.close();
        } catch (IOException e) {
            Logger.e("DefaultTelnetChannel", e);
        }
    }

    @Override
    public String exchange(String command, int timeoutMs) throws IOException {
        if (!isConnected()) throw new IOException("not connected");
        return session.execute(command, timeoutMs);
    }
}
