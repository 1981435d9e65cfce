/*
 * Builds a PPPoE WAN setup command from the BeanOnuWanInstance under key_param_wan_instance and
 * sends it through a CommandChannel. execute registers this object on a CommandBean as spec and
 * response spec. The channel takes the text from buildCommand and parses the reply with the shared
 * detailed parser. The command carries a VLAN mode code, the VLAN id when tagged, the user name
 * and password, and the traffic types, in that order.
 */
package com.ralvivan;

import com.ralvivan.OnuTypes.BusinessType;
import com.ralvivan.OnuTypes.VlanMode;
import com.ralvivan.support.onu.bean.BeanOnuWanInstance;
import com.ralvivan.support.onu.bean.CommandBean;
import com.ralvivan.support.util.Logger;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * PPPOE配置
 */
class WanPppoeCommand2 implements CommandSpec {
	private static final String TAG = WanPppoeCommand2.class.getSimpleName();

	public void execute(CommandChannel connector) throws Exception {
		if (connector != null) {
			CommandBean commandBean = new CommandBean();
			commandBean.setCommandId(OnuCommandCode.EG_SET_WAN_PPPOE.ordinal());
			commandBean.setCommandName(OnuCommandCode.EG_SET_WAN_PPPOE.toString());
			commandBean.setRequestFlags(197122);
			commandBean.setTimeout(17000);
			commandBean.setSpec(this);
			commandBean.setResponseSpec(this);
			try {
				connector.send(commandBean);
			} catch (Exception e) {
				throw new Exception(e.toString() + ":" + commandBean.getDescription());
			}
		}
	}

	@Override
	public String buildCommand(Map<String, Object> params) {
		// Without a params map holding key_param_wan_instance, the build ends in a
		// RuntimeException.
		if (params == null || !params.containsKey("key_param_wan_instance")) {
			Logger.d(TAG, "参数为空或没有wan instance");
			throw new RuntimeException("参数为空或没有wan instance");
		}
		BeanOnuWanInstance wanInstance = (BeanOnuWanInstance) params.get("key_param_wan_instance");
		if (!(wanInstance instanceof BeanOnuWanInstance)) {
			Logger.d(TAG, "参数不是有效的wan instance" + wanInstance.toString());
			throw new RuntimeException("参数不是有效的wan instance");
		}
		VlanMode vlanMode = wanInstance.getVlanMode();
		int vlanId = wanInstance.getVlanId();
		// Checked first because they go unquoted into the device's command line.
		String userName = WanPppoeCommand.requireSingleArgument(wanInstance.getUsername());
		String password = WanPppoeCommand.requireSingleArgument(wanInstance.getPassword());
		String command = "";

		// 业务字段
		String trafficType = "";
		// Names are comma-joined in the instance's order, so INTERNET then TR069 gives
		// "INTERNET,TR069", and no types gives an empty last field.
		for (BusinessType type : wanInstance.getBusinessTypes()) {
			if (trafficType.length() > 0) {
				trafficType += ",";
			}
			switch (type) {
			case ONU_BUSINESS_INTERNET:
				trafficType += "INTERNET";
				break;
			case ONU_BUSINESS_OTHER:
				trafficType += "Other";
				break;
			case ONU_BUSINESS_TR069:
				trafficType += "TR069";
				break;
			case ONU_BUSINESS_VOIP:
				trafficType += "VOIP";
				break;
			}
		}
		switch (vlanMode) {
		case ONU_VLAN_TAG:
			// With VLAN id 200, the result is "... addtestwanppp  2 200 <user> <password>
			// INTERNET".
			command = String.format("sendcmd 71 wancdbg addtestwanppp  %s %s %s %s %s", "2", vlanId + "", userName, password, trafficType);
			break;
		// Transparent (code 1) and untagged (code 0) drop the VLAN id, so the user name follows
		// the mode code directly: "... addtestwanppp  1 <user> <password> INTERNET". A mode
		// outside the three cases returns an empty string. A null mode throws NullPointerException
		// at the switch.
		case ONU_VLAN_TRANSPARENT:
			command = String.format("sendcmd 71 wancdbg addtestwanppp  %s %s %s %s", "1", userName, password, trafficType);
			break;
		case ONU_VLAN_UNTAG:
			command = String.format("sendcmd 71 wancdbg addtestwanppp  %s %s %s %s", "0", userName, password, trafficType);
			break;
		}
		return command;
	}

	@Override
	public HashMap<String, Object> parseResponse(String response) throws ParseException {
		return ResponseParser.parseDetailed(response);
	}
}
