/*
 * Builds a setmac command that writes one MAC value taken from the params map, and sends it
 * through a CommandChannel. execute puts this object on the bean as spec and response spec. The
 * reply goes through the shared detailed parser.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;
import com.ralvivan.support.util.Logger;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 设置WAN口MAC
 */
class WanMacCommand implements CommandSpec {
	private static final String TAG = WanMacCommand.class.getSimpleName();
	
	/**
	 * A null connector means nothing is sent. A send failure is rethrown with the bean's
	 * description appended to its text.
	 */
	public void execute(CommandChannel connector) throws Exception {
		if (connector != null) {
			CommandBean commandBean = new CommandBean();
			commandBean.setCommandId(OnuCommandCode.EG_SET_WAN_MAC.ordinal());
			commandBean.setCommandName(OnuCommandCode.EG_SET_WAN_MAC.toString());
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
		if (params == null) {
			Logger.d(TAG, "参数为空");
			throw new RuntimeException("参数为空");
		}
		// The keys key_param_pon_mac1 to key_param_pon_mac5 map to the numbers 256 to 260 and are
		// tried in that order, so only the first key present is used. With mac2 and mac4 both set,
		// the result is "setmac 1 257 " followed by the mac2 value.
		if (params.containsKey("key_param_pon_mac1")) {
			return String.format("setmac 1 256 %s", params.get("key_param_pon_mac1"));
		} else if (params.containsKey("key_param_pon_mac2")) {
			return String.format("setmac 1 257 %s", params.get("key_param_pon_mac2"));
		} else if (params.containsKey("key_param_pon_mac3")) {
			return String.format("setmac 1 258 %s", params.get("key_param_pon_mac3"));
		} else if (params.containsKey("key_param_pon_mac4")) {
			return String.format("setmac 1 259 %s", params.get("key_param_pon_mac4"));
		} else if (params.containsKey("key_param_pon_mac5")) {
			return String.format("setmac 1 260 %s", params.get("key_param_pon_mac5"));
		}
		// If none of the five keys is present, the command text is empty.
		return "";
	}

	@Override
	public HashMap<String, Object> parseResponse(String response) throws ParseException {
		return ResponseParser.parseDetailed(response);
	}
}
