package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.util.Map;

/** Copies the ZTE device info reply into OnuState. */
class ZteVersionChecker extends VersionChecker {
    ZteVersionChecker(OnuCommandSession session, CommandBean info) {
        super(session, info);
    }

    @Override
    protected void applyInfo(Map<String, Object> info) {
        OnuState state = OnuState.getInstance();
        state.setSysVersion((String) info.get("key_param_dev_info_software_version"));
        state.setHardwareVersion((String) info.get("key_param_dev_info_hardware_version"));
    }
}
