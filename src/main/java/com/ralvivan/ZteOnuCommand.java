package com.ralvivan;

import com.ralvivan.support.onu.bean.BeanOnuWanInstance;

import java.util.HashMap;

import static com.ralvivan.OnuCommandSession.params;

/**
 * Driver of ZTE ONUs over their "sendcmd 71" and "setmac" commands.
 */
class ZteOnuCommand extends BaseOnuCommand {

    @Override
    public boolean sendHeartbeat() throws Exception {
        return getInfo().containsKey("key_param_epon_mac");
    }

    @Override
    public HashMap<String, Object> getInfo() throws Exception {
        return runCommand(params(OnuCommand2.E_GET_MAC));
    }

    /** Sets the ONU's PON MAC. */
    @Override
    public boolean setLoid(String mac) throws Exception {
        return checkExecResult(params(OnuCommand2.EG_SET_WAN_MAC, "key_param_pon_mac1", mac));
    }

    @Override
    public boolean addWanInstance(BeanOnuWanInstance instance) throws Exception {
        OnuCommand2 id;
        switch (instance.getWanType()) {
            case ONU_NET_PPPOE: id = OnuCommand2.EG_SET_WAN_PPPOE; break;
            case ONU_NET_DHCP: id = OnuCommand2.EG_SET_WAN_DHCP; break;
            case ONU_NET_STATIC: id = OnuCommand2.EG_SET_WAN_STATIC; break;
            default: id = OnuCommand2.EG_SET_WAN_BRIDGE; break;
        }
        return checkExecResult(params(id, "key_param_wan_instance", instance));
    }
}
