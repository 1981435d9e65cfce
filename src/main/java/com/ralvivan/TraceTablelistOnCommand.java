/*
 * Sends a fixed command that turns tablelist trace output on, and hands the reply to the shared
 * simple parser. buildCommand ignores params. execute uses a 17000 timeout and registers this
 * object as both spec and response spec on the bean.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 设置启动表单调试信息
 */
class TraceTablelistOnCommand implements CommandSpec {

	/**
	 * Nothing is sent if connector is null.
	 */
	public void execute(CommandChannel connector) throws Exception {
		if (connector != null) {
			CommandBean commandBean = new CommandBean();
			commandBean.setCommandId(OnuCommandCode.EG_SET_TRACE_TABLELIST_ON.ordinal());
			commandBean.setCommandName(OnuCommandCode.EG_SET_TRACE_TABLELIST_ON.toString());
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
		return "sendcmd 71 trace tablelist on";
	}
}
