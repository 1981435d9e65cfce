/*
 * Reads the LOID authentication status and turns it into an AuthState under
 * "key_param_epon_auth_state". sendCommand sends this object as builder and parser with a timeout
 * of 17000; a null channel is ignored. The map is empty when no recognised status line appears.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * LOID认证状态
 */
class LoidAuthCommand implements CommandSpec {

    public void sendCommand(CommandChannel commandChannel) throws Exception {
        if (commandChannel != null) {
            CommandBean commandBean = new CommandBean();
            commandBean.setId(OnuCommand2.E_GET_LOID_AUTH.ordinal());
            commandBean.setName(OnuCommand2.E_GET_LOID_AUTH.toString());
            commandBean.setCommandType(131329);
            commandBean.setTimeout(17000);
            commandBean.setResponseParser(this);
            commandBean.setCommandBuilder(this);
            // Exceptions from the channel propagate unchanged here, without the command name added
            // to the message.
            commandChannel.execute(commandBean);
        }
    }

    @Override
    public String buildCommand(Map<String, Object> params) {
        return "loid showauthstatus";
    }

    @Override
    public HashMap<String, Object> parseResponse(String msg) throws ParseException {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(msg)) {
            String[] strSplit = msg.split("\r\n");
            for (String strLine : strSplit) {
                // For each line containing "LOID Auth", the text after ":" is compared exactly
                // with "FAIL" and "SUCCESS". Any other value leaves the key unset. If several such
                // lines appear, the last recognised one wins.
                if (!TextUtils.isEmpty(strLine) && strLine.contains("LOID Auth")) {
                    String state = ResponseUtil.getValueAfter(strLine, ":");
                    if ("FAIL".equals(state)) {
                        hashMap.put("key_param_epon_auth_state", OnuEnums.AuthState.ONU_UNAUTHENTICATED);
                    } else if ("SUCCESS".equals(state)) {
                        hashMap.put("key_param_epon_auth_state", OnuEnums.AuthState.ONU_AUTHENTICATED);
                    }
                }
            }
        } else {
            // A null or empty reply is reported as a ParseException.
            throw new ParseException("命令没有返回", 0);
        }
        return hashMap;
    }
}
