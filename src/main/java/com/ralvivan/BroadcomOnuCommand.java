package com.ralvivan;

import com.ralvivan.support.onu.bean.BeanOnuWanInstance;

import java.util.ArrayList;
import java.util.HashMap;

import static com.ralvivan.OnuCommandSession.params;

/**
 * Driver of Broadcom-based ONUs over their "mdm", "ctwan", "active" and "gpon/epon" commands.
 */
class BroadcomOnuCommand extends BaseOnuCommand {

    @Override
    public boolean sendHeartbeat() throws Exception {
        return runCommand(params(OnuCommand2.EG_GET_WAN_INFO)).containsKey("key_param_wan_instance_list");
    }

    @Override
    public String getVersion() throws Exception {
        return (String) runCommand(params(OnuCommand2.EG_GET_DEV_INFO)).get("key_param_dev_info_software_version");
    }

    /** The GPON serial number, prefix and number joined. */
    @Override
    public String getSerial() throws Exception {
        HashMap<String, Object> map = runCommand(params(OnuCommand2.G_GET_GPON_SN));
        return map.containsKey("key_param_gpon_sn") ? map.get("key_param_gpon_sn_prefix") + "" + map.get("key_param_gpon_sn") : null;
    }

    @Override
    public HashMap<String, Object> getInfo() throws Exception {
        return runCommand(params(OnuCommand2.EG_GET_BASE_MAC));
    }

    @Override
    public HashMap<String, Object> getOptions() throws Exception {
        return runCommand(params(OnuCommand2.E_GET_LOID));
    }

    @Override
    public HashMap<String, Object> getStatus() throws Exception {
        return runCommand(params(OnuCommand2.EG_GET_ACS_REGISTE));
    }

    @Override
    public OnuEnums.GponRegState getRegState() throws Exception {
        return (OnuEnums.GponRegState) runCommand(params(OnuCommand2.G_GET_GPON_REG)).get("key_param_gpon_reg_state");
    }

    /** Registered on the PON: EPON link up, or GPON in operation state (O5). */
    @Override
    public boolean isEnabled() throws Exception {
        if (OnuState.getInstance().getPonType() == OnuState.PonType.EPON) {
            return runCommand(params(OnuCommand2.E_GET_EPON_REG)).get("key_param_epon_reg_state") == OnuEnums.LinkState.Up;
        }
        return getRegState() == OnuEnums.GponRegState.REG_OPERATION;
    }

    @Override
    public OnuEnums.State getState() throws Exception {
        return isEnabled() ? OnuEnums.State.ONLINE : OnuEnums.State.OFFLINE;
    }

    /** The LOID is authenticated (EPON), or the GPON LOID authentication succeeded. */
    @Override
    public boolean isReady() throws Exception {
        if (OnuState.getInstance().getPonType() == OnuState.PonType.EPON) {
            return runCommand(params(OnuCommand2.E_GET_LOID_AUTH)).get("key_param_epon_auth_state") == OnuEnums.AuthState.ONU_AUTHENTICATED;
        }
        Object auth = runCommand(params(OnuCommand2.G_GET_LOID_AUTH)).get("key_param_gpon_auth_state");
        return auth == OnuEnums.GponAuthState.AUTH_SUCCESS || auth == OnuEnums.GponAuthState.AUTH_REGISTER_COMPLETE;
    }

    /** Writes the LOID and its password. */
    @Override
    public boolean setLoidPassword(String loid, String password) throws Exception {
        if (loid == null) return false;
        boolean ok = checkExecResult(params(OnuCommand2.E_SET_LOID, "key_param_epon_loid", loid));
        return ok && (password == null || checkExecResult(params(OnuCommand2.G_SET_GPON_PASSWORD, "key_param_gpon_sn_pwd", password)));
    }

    /** Zero-config pairing: the LOID with the password given for it. */
    @Override
    public boolean setPair(String loid, String password) throws Exception {
        return setLoidPassword(loid, password);
    }

    /** The GPON serial number (prefix and number) and the registration password. */
    @Override
    public boolean setWanConfig(String snPrefix, String sn, String password) throws Exception {
        boolean ok = checkExecResult(params(OnuCommand2.G_SET_GPON_SN, "key_param_gpon_sn_prefix", snPrefix, "key_param_gpon_sn", sn));
        return ok && (password == null || checkExecResult(params(OnuCommand2.G_SET_GPON_PASSWORD, "key_param_gpon_sn_pwd", password)));
    }

    @Override
    public boolean setPartition(OnuState.PonType type) throws Exception {
        if (type != OnuState.PonType.EPON && type != OnuState.PonType.GPON) return false;
        return checkExecResult(params(OnuCommand2.EG_ACTIVE_PARTITION, "key_param_broadcom_partition", type));
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<BeanOnuWanInstance> getWanInstances() throws Exception {
        return (ArrayList<BeanOnuWanInstance>) runCommand(params(OnuCommand2.EG_GET_WAN_INFO)).get("key_param_wan_instance_list");
    }

    /** The best state among the WANs: connected, connecting, disconnected; NO_WAN without any. */
    @Override
    public OnuEnums.WanState getWanState() throws Exception {
        OnuEnums.WanState state = OnuEnums.WanState.NO_WAN;
        for (BeanOnuWanInstance wan : getWanInstances()) {
            String status = wan.getConnectionStatus();
            if ("Connected".equalsIgnoreCase(status)) return OnuEnums.WanState.CONNECTED;
            if ("Connecting".equalsIgnoreCase(status)) state = OnuEnums.WanState.CONNECTING;
            else if (state == OnuEnums.WanState.NO_WAN) state = OnuEnums.WanState.DISCONNECTED;
        }
        return state;
    }

    @Override
    public boolean addWanInstance(BeanOnuWanInstance instance) throws Exception {
        OnuCommand2 id;
        switch (instance.getWanType()) {
            case ONU_NET_PPPOE: id = OnuCommand2.EG_SET_WAN_PPPOE; break;
            case ONU_NET_DHCP: id = OnuCommand2.EG_SET_WAN_DHCP; break;
            case ONU_NET_STATIC: id = OnuCommand2.EG_SET_WAN_STATIC; break;
            default: return false;
        }
        return checkExecResult(params(id, "key_param_wan_instance", instance));
    }

    @Override
    public boolean clearValue(String index) throws Exception {
        return checkExecResult(params(OnuCommand2.EG_DEL_WAN, "key_param_wan_index", index));
    }
}
