/*
 * Sends a fixed command that turns OMCI trace output off, and passes the reply to the shared
 * simple parser. The params given to buildCommand are not read. execute sets a 17000 timeout and
 * names this object as both spec and response spec.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 设置OMCI信息调试关闭
 */
class TraceOmciOffCommand implements CommandSpec {

	/**
	 * A null connector skips the send without any error.
	 */
	public void execute(CommandChannel connector) throws Exception {
		if (connector != null) {
			CommandBean commandBean = new CommandBean();
			commandBean.setCommandId(OnuCommandCode.EG_SET_TRACE_OMCI_OFF.ordinal());
			commandBean.setCommandName(OnuCommandCode.EG_SET_TRACE_OMCI_OFF.toString());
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
		return "sendcmd 71 trace omci off";
	}
}
