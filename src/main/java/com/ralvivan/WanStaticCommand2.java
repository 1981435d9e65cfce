/*
 * Builds a static-IP WAN setup command from the BeanOnuWanInstance under key_param_wan_instance
 * and sends it through a CommandChannel. execute puts this object on a CommandBean as spec and
 * response spec. The text comes from buildCommand and the reply goes to the shared detailed
 * parser. The command lists the mode code, the VLAN id only when tagged, then ip, mask, gateway,
 * two DNS servers, an NTP address and the traffic types.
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
 * 静态IP配置
 */
class WanStaticCommand2 implements CommandSpec {
	private static final String TAG = WanStaticCommand2.class.getSimpleName();

	public void execute(CommandChannel connector) throws Exception {
		if (connector != null) {
			CommandBean commandBean = new CommandBean();
			commandBean.setCommandId(OnuCommandCode.EG_SET_WAN_STATIC.ordinal());
			commandBean.setCommandName(OnuCommandCode.EG_SET_WAN_STATIC.toString());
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
		// A null map or a missing key ends in a RuntimeException. A null value under the key fails
		// the instanceof test and ends in the same exception.
		if (params == null || !params.containsKey("key_param_wan_instance")) {
			Logger.d(TAG, "参数为空或没有wan instance");
			throw new RuntimeException("参数为空或没有wan instance");
		}
		BeanOnuWanInstance wanInstance = (BeanOnuWanInstance) params.get("key_param_wan_instance");
		if (!(wanInstance instanceof BeanOnuWanInstance)) {
			Logger.d(TAG, "参数不是有效的wan instance" + wanInstance);
			throw new RuntimeException("参数不是有效的wan instance");
		}
		VlanMode vlanMode = wanInstance.getVlanMode();
		int vlanId = wanInstance.getVlanId();
		// Address fields are used as returned. String.format prints any null one as the text
		// "null".
		String ip = wanInstance.getIp();
		String mask = wanInstance.getMask();
		String gateWay = wanInstance.getGateway();
		String dns1 = wanInstance.getDns1();
		String dns2 = wanInstance.getDns2();
		String command = "";

		// 业务字段
		String trafficType = "";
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
		String ntpIp = "0.0.0.0";

		switch (vlanMode) {
		case ONU_VLAN_TAG:
			command = String.format("sendcmd 71 wancdbg addtestwanstatic %s %s %s %s %s %s %s %s %s", "2", vlanId + "", ip, mask, gateWay, dns1, dns2, ntpIp, trafficType);
			break;
		case ONU_VLAN_TRANSPARENT:
			command = String.format("sendcmd 71 wancdbg addtestwanstatic %s %s %s %s %s %s %s %s", "1", ip, mask, gateWay, dns1, dns2, ntpIp, trafficType);
			break;
		case ONU_VLAN_UNTAG:
			command = String.format("sendcmd 71 wancdbg addtestwanstatic %s %s %s %s %s %s %s %s", "0", ip, mask, gateWay, dns1, dns2, ntpIp, trafficType);
			break;
		}
		return command;
	}

	@Override
	public HashMap<String, Object> parseResponse(String response) throws ParseException {
		return ResponseParser.parseDetailed(response);
	}
}
