package com.ralvivan;

/**
 * Names of {@link OnuCommand2} ids used by the ZTE commands.
 */
final class OnuCommandCode {
    static final OnuCommand2 EG_SET_TRACE_OAM_ON = OnuCommand2.EG_SET_TRACE_OAM_ON;
    static final OnuCommand2 EG_SET_TRACE_OMCI_OFF = OnuCommand2.EG_SET_TRACE_OMCI_OFF;
    static final OnuCommand2 EG_SET_TRACE_OMCI_ON = OnuCommand2.EG_SET_TRACE_OMCI_ON;
    static final OnuCommand2 EG_SET_TRACE_TABLELIST_ON = OnuCommand2.EG_SET_TRACE_TABLELIST_ON;
    static final OnuCommand2 EG_SET_TRACE_TR069_OFF = OnuCommand2.EG_SET_TRACE_TR069_OFF;
    static final OnuCommand2 EG_SET_TRACE_TR069_ON = OnuCommand2.EG_SET_TRACE_TR069_ON;
    static final OnuCommand2 EG_SET_WAN_BRIDGE = OnuCommand2.EG_SET_WAN_BRIDGE;
    static final OnuCommand2 EG_SET_WAN_DHCP = OnuCommand2.EG_SET_WAN_DHCP;
    static final OnuCommand2 EG_SET_WAN_MAC = OnuCommand2.EG_SET_WAN_MAC;
    static final OnuCommand2 EG_SET_WAN_PPPOE = OnuCommand2.EG_SET_WAN_PPPOE;
    static final OnuCommand2 EG_SET_WAN_STATIC = OnuCommand2.EG_SET_WAN_STATIC;
    static final OnuCommand2 E_GET_MAC = OnuCommand2.E_GET_MAC;
    static final OnuCommand2 E_GET_PON_MAC_STAT = OnuCommand2.E_GET_PON_MAC_STAT;
}
