package com.ralvivan.support.openapi.onu;

public class OnuConst {
    public enum ErrorNO {SUCCESS, FAIL_POWER_ON, FAIL_TELNET, FAIL_RESTORE, FAIL_BOX_BOOT_ERROR1, FAIL_BOX_BOOT_ERROR2, FAIL_BOX_BOOT_ERROR3}

    public enum PonType {EPON, GPON}
}
