package com.ralvivan;

public class OnuEnums extends OnuTypes {
    public enum State {UNKNOWN, OFFLINE, ONLINE}

    public enum WanType {ONU_NET_PPPOE, ONU_NET_DHCP, ONU_NET_STATIC, ONU_NET_BRIDGE}

    public enum LinkState {NoLink, Up, Error, Disabled}

    public enum GponRegState {REG_INIT, REG_STANDBY, REG_SN, REG_RANGING, REG_OPERATION, REG_POPUP, REG_EMERGENCY_STOP, REG_INVALID_STATE}

    public enum GponAuthState {AUTH_INIT, AUTH_SUCCESS, AUTH_LOID_NOT_EXIST, AUTH_PASSWORD_ERROR, AUTH_LOID_CONFLICT, AUTH_REGISTER_COMPLETE}

    public enum AuthState {ONU_UNAUTHENTICATED, ONU_AUTHENTICATED}

    /** Link state of the ONU's WAN side. */
    public enum WanState {NO_WAN, DISCONNECTED, CONNECTING, CONNECTED}

    /** Alarm state of the device; no vendor command reports one, so drivers give none. */
    public enum DeviceInfo {UNKNOWN}
}
