package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;
import com.ralvivan.support.util.Logger;

import java.util.Map;

/** Copies the Broadcom software version into OnuState, and the PON type from the active partition. */
class BroadcomVersionChecker extends VersionChecker {
    BroadcomVersionChecker(OnuCommandSession session, CommandBean info) {
        super(session, info);
    }

    @Override
    protected void applyInfo(Map<String, Object> info) {
        OnuState state = OnuState.getInstance();
        state.setSysVersion((String) info.get("key_param_dev_info_software_version"));
        try {
            Map<String, Object> active = cmdExecutor.execute(DriverFactory.getDriver().getCommand(OnuCommand2.EG_GET_ACTIVE_SHOW.ordinal()), null);
            OnuState.PonType type = (OnuState.PonType) active.get("key_param_broadcom_partition");
            if (type != null) state.setPonType(type);
        } catch (Exception e) {
            Logger.e(BroadcomVersionChecker.class.getSimpleName(), e);
        }
    }
}
