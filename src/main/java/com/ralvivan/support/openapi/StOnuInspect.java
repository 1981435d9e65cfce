package com.ralvivan.support.openapi;

import com.ralvivan.OnuBeans;

/**
 * Listener types and codes that OnuManager reports to the library's caller.
 */
public class StOnuInspect {
    public enum ONU_ERROR_NUM {ERROR_UNKNOWN, ERROR_POWERED_FAILED, ERROR_LAN_SETUP_ERROR, ERROR_DISCONNECT_TELNET}

    public enum PPPoEState {NO_CONNECTION, CONNECTING, CONNECTED, DISCONNECTED}

    public interface OnuStateListener {
        /** Login progress in percent. */
        void onInitializing(int percent);

        void onInitSuccess();

        void onDestroy();

        void onInitFailed(ONU_ERROR_NUM error);

        void onPPPoEStateChanged(OnuBeans.PppoeStateInfo state);
    }

    public interface ZeroConfigStateListener {
        void onStateChanged(OnuBeans.RegisterProgress progress);
    }
}
