/*
 * Sends a fixed command that turns OMCI trace output on, and hands the reply to the shared simple
 * parser. buildCommand does not look at params. execute puts this object on the bean as spec and
 * response spec, with a timeout of 17000.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 设置OMCI信息调试打开
 */
class TraceOmciOnCommand implements CommandSpec {

	/**
	 * When connector is null the method returns without sending.
	 */
	public void execute(CommandChannel connector) throws Exception {
		if (connector != null) {
			CommandBean commandBean = new CommandBean();
			commandBean.setCommandId(OnuCommandCode.EG_SET_TRACE_OMCI_ON.ordinal());
			commandBean.setCommandName(OnuCommandCode.EG_SET_TRACE_OMCI_ON.toString());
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
	public HashMap<String, Object> parseResponse(String response) throws ParseException {
		return ResponseParser.parseSimple(response);
	}

	@Override
	public String buildCommand(Map<String, Object> params) {
		return "sendcmd 71 trace omci on";
	}
}
