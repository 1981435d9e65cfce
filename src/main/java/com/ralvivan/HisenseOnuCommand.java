package com.ralvivan;

import java.util.HashMap;

import static com.ralvivan.OnuCommandSession.params;

/**
 * Driver of Hisense ONUs over their "tcapi", "prolinecmd" and "ponmgr" commands.
 */
class HisenseOnuCommand extends BaseOnuCommand {

    @Override
    public boolean sendHeartbeat() throws Exception {
        return !runCommand(params(OnuCommand2.EG_GET_DEV_INFO)).isEmpty();
    }

    @Override
    public String getVersion() throws Exception {
        return (String) runCommand(params(OnuCommand2.EG_GET_DEV_INFO)).get("key_param_dev_info_software_version");
    }

    /** Optical readings (rx/tx power, temperature, voltage, bias). */
    @Override
    public HashMap<String, Object> getParams() throws Exception {
        return runCommand(params(OnuCommand2.EG_GET_DDMI));
    }

    @Override
    public HashMap<String, Object> getInfo() throws Exception {
        return runCommand(params(OnuCommand2.E_GET_BASE_MAC));
    }

    @Override
    public boolean setPartition(OnuState.PonType type) throws Exception {
        if (type != OnuState.PonType.EPON && type != OnuState.PonType.GPON) return false;
        return checkExecResult(params(OnuCommand2.EG_ACTIVE_PARTITION, "key_param_broadcom_partition", type));
    }
}
