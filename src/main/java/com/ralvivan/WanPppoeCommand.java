/*
 * Builds a "ctwan add" command that creates a routed PPPoE WAN from a BeanOnuWanInstance under
 * "key_param_wan_instance". The credentials are checked first, then combined with the VLAN
 * settings, the service mode built from the business types and the uplink type taken from the
 * shared OnuState singleton. sendCommand sends the bean with a timeout of 30000, and parseResponse
 * defers to ResponseUtil.parseResult. A null channel makes sendCommand do nothing.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.BeanOnuWanInstance;
import com.ralvivan.support.onu.bean.CommandBean;
import com.ralvivan.support.util.Logger;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 直接配置基于PPPOE方式的wan
 */
class WanPppoeCommand implements CommandSpec {

    /**
     * Log tag for the warning and error messages below.
     */
    private static final String tag = WanPppoeCommand.class.getSimpleName();

    public void sendCommand(CommandChannel commandChannel) throws Exception {
        if (commandChannel != null) {
            CommandBean commandBean = new CommandBean();
            commandBean.setId(OnuCommand2.EG_SET_WAN_PPPOE.ordinal());
            commandBean.setName(OnuCommand2.EG_SET_WAN_PPPOE.toString());
            commandBean.setCommandType(197122);
            commandBean.setTimeout(30000);
            commandBean.setResponseParser(this);
            commandBean.setCommandBuilder(this);
            try {
                commandChannel.execute(commandBean);
            } catch (Exception e) {
                throw new Exception(e.toString() + ":" + commandBean.getName());
            }
        }
    }

    @Override
    public HashMap<String, Object> parseResponse(String msg) throws ParseException {
        // The raw reply is judged by ResponseUtil.parseResult alone.
        return ResponseUtil.parseResult(msg);
    }

    @Override
    public String buildCommand(Map<String, Object> params) {
        if (params != null && params.containsKey("key_param_wan_instance")) {
            BeanOnuWanInstance beanOnuWanInstance = (BeanOnuWanInstance) params.get("key_param_wan_instance");
            if (beanOnuWanInstance instanceof BeanOnuWanInstance) {
                OnuEnums.VlanMode vlanMode = beanOnuWanInstance.getVlanMode();
                int nVlan = beanOnuWanInstance.getVlanId();
                // Both credentials are checked before any formatting. A space, control character
                // or shell separator in either one throws a RuntimeException and no command is
                // returned. A null value passes and String.format writes it as "null".
                String strUsername = requireSingleArgument(beanOnuWanInstance.getUsername());
                String strPassword = requireSingleArgument(beanOnuWanInstance.getPassword());
                String strServiceMode = "";
                String wanTypeString = "unknow";
                // Types are joined with underscores in list order, for example "INTERNET_TR069";
                // an empty list leaves an empty service mode.
                for (OnuEnums.BusinessType bsType : beanOnuWanInstance.getBusinessTypes()) {
                    if (strServiceMode.length() > 0) {
                        strServiceMode = strServiceMode + "_";
                    }
                    switch (bsType) {
                        case ONU_BUSINESS_INTERNET:
                            strServiceMode += "INTERNET";
                            break;
                        case ONU_BUSINESS_TR069:
                            strServiceMode += "TR069";
                            break;
                        case ONU_BUSINESS_VOIP:
                            strServiceMode += "VOIP";
                            break;
                        case ONU_BUSINESS_OTHER:
                            strServiceMode += "Other";
                            break;
                    }
                }

                // When the PON type is UNKNOWN, a warning is logged and the uplink stays "unknow"
                // in the command.
                switch (OnuState.getInstance().getPonType()) {
                    case EPON:
                        wanTypeString = "epon";
                        break;
                    case GPON:
                        wanTypeString = "gpon";
                        break;
                    case UNKNOWN:
                        Logger.warn(tag, "不能获取onu系统类型");
                        break;
                }

                String strRet = "";
                // Only tagged mode uses the configured VLAN id; untagged and transparent send
                // "-1". For example, tagged mode, VLAN 200, user "u1", password "p1", INTERNET on
                // GPON gives "ctwan add --uplink gpon --mode route --waniptype pppoe --vlan 200
                // --username u1 --password p1 --servicemode INTERNET". Any other mode yields an
                // empty string.
                switch (vlanMode) {
                    case ONU_VLAN_TAG:
                        strRet = String.format("ctwan add --uplink %s --mode route --waniptype pppoe --vlan %s --username %s --password %s --servicemode %s", wanTypeString, nVlan, strUsername, strPassword, strServiceMode);
                        break;
                    case ONU_VLAN_UNTAG:
                    case ONU_VLAN_TRANSPARENT:
                        strRet = String.format("ctwan add --uplink %s --mode route --waniptype pppoe --vlan %s --username %s --password %s --servicemode %s", wanTypeString, "-1", strUsername, strPassword, strServiceMode);
                        break;
                }
                return strRet;
            } else {
                Logger.error(tag, "参数不是有效的wan instance" + beanOnuWanInstance.toString());
                throw new RuntimeException("参数不是有效的wan instance");
            }
        } else {
            Logger.error(tag, "参数为空或没有wan instance");
            // Null params, or params without the key, are logged and then rejected with a
            // RuntimeException.
            throw new RuntimeException("参数为空或没有wan instance");
        }
    }

    /**
     * Rejects any whitespace, ISO control or shell separator and substitution character, so one
     * value cannot turn into several arguments, lines or commands. Null is returned unchecked.
     */
    static String requireSingleArgument(String value) {
        // Characters are checked in turn and the first offending one aborts: "user01" passes,
        // while "user 01" or "a$b" throws. An empty string passes unchanged. This method is
        // package-visible, not private, so other classes in the package can call it.
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (Character.isWhitespace(c) || Character.isISOControl(c) || "`$&|;<>()".indexOf(c) >= 0) {
                    throw new RuntimeException("参数包含无效字符");
                }
            }
        }
        return value;
    }
}
