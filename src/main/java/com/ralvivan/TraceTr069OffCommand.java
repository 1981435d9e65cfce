/*
 * Sends a fixed command that turns TR069 trace output off, and passes the reply to the shared
 * simple parser. The params argument of buildCommand is unused. execute gives the bean a 17000
 * timeout and names this object as its spec and response spec.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 设置TR069调试信息关闭
 */
class TraceTr069OffCommand implements CommandSpec {

	/**
	 * A null connector means no command goes out.
	 */
	public void execute(CommandChannel connector) throws Exception {
		if (connector != null) {
			CommandBean commandBean = new CommandBean();
			commandBean.setCommandId(OnuCommandCode.EG_SET_TRACE_TR069_OFF.ordinal());
			commandBean.setCommandName(OnuCommandCode.EG_SET_TRACE_TR069_OFF.toString());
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
		return "sendcmd 71 trace tr069 off";
	}
}
