/*
 * Reads the GPON user-info password parameter from the device data model and returns it in a map
 * under "key_param_gpon_sn_pwd". sendCommand registers this object as both builder and parser in a
 * CommandBean with a timeout of 17000 and passes it to the channel; a null channel is ignored, and
 * channel failures are rethrown with the command name appended.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * GPON 密码
 */
class GponPasswordCommand implements CommandSpec {

    public void sendCommand(CommandChannel commandChannel) throws Exception {
        if (commandChannel != null) {
            CommandBean commandBean = new CommandBean();
            commandBean.setId(OnuCommand2.G_GET_GPON_PASSWORD.ordinal());
            commandBean.setName(OnuCommand2.G_GET_GPON_PASSWORD.toString());
            commandBean.setCommandType(66049);
            commandBean.setTimeout(17000);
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
    public String buildCommand(Map<String, Object> params) {
        return "mdm getpv InternetGatewayDevice.X_CT-COM_UserInfo.Password";
    }

    @Override
    public HashMap<String, Object> parseResponse(String msg) throws ParseException {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(msg)) {
            String[] lines = msg.split("\r\n");
            for (String line : lines) {
                // Only the first line containing "Param value=" is used. Its value is whatever
                // ResponseUtil.getValueAfter returns after "=", and the loop stops there. If no
                // such line exists, the map comes back empty rather than raising an error.
                if (!TextUtils.isEmpty(line) && line.contains("Param value=")) {
                    String szPwd = ResponseUtil.getValueAfter(line, "=");
                    hashMap.put("key_param_gpon_sn_pwd", szPwd);
                    break;
                }
            }
        } else {
            // A null or empty reply is reported as a ParseException rather than an empty map.
            throw new ParseException("命令没有返回", 0);
        }
        return hashMap;
    }
}
