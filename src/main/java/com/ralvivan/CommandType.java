package com.ralvivan;

/**
 * Names of {@link OnuCommand2} ids used by the Broadcom and Hisense commands.
 */
final class CommandType {
    static final OnuCommand2 EG_ACTIVE_PARTITION = OnuCommand2.EG_ACTIVE_PARTITION;
    static final OnuCommand2 EG_CHECK_ACS_REGISTE = OnuCommand2.EG_CHECK_ACS_REGISTE;
    static final OnuCommand2 EG_CHECK_PON_TYPE = OnuCommand2.EG_CHECK_PON_TYPE;
    static final OnuCommand2 EG_CLR_PON_STAT = OnuCommand2.EG_CLR_PON_STAT;
    static final OnuCommand2 EG_GET_ACS_REGISTE = OnuCommand2.EG_GET_ACS_REGISTE;
    static final OnuCommand2 EG_GET_ACTIVE_SHOW = OnuCommand2.EG_GET_ACTIVE_SHOW;
    static final OnuCommand2 EG_GET_ACTIVE_SHOW_REAL = OnuCommand2.EG_GET_ACTIVE_SHOW_REAL;
    static final OnuCommand2 EG_GET_BASE_MAC = OnuCommand2.EG_GET_BASE_MAC;
    static final OnuCommand2 EG_GET_DDMI = OnuCommand2.EG_GET_DDMI;
    static final OnuCommand2 EG_GET_DEVICE_INFO = OnuCommand2.EG_GET_DEV_INFO;
    static final OnuCommand2 EG_GET_ENTRY_CWMP = OnuCommand2.EG_GET_ENTRY_CWMP;
    static final OnuCommand2 EG_GET_ENTRY_DEVICE_ACCOUNT = OnuCommand2.EG_GET_ENTRY_DEVICE_ACCOUNT;
    static final OnuCommand2 EG_GET_EXTERNAL_VERSION = OnuCommand2.EG_GET_EXTERNAL_VERSION;
    static final OnuCommand2 E_GET_BASE_MAC = OnuCommand2.E_GET_BASE_MAC;
}
