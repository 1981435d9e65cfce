/*
 * Reads the InternetGatewayDevice.X_CT-COM_UserInfo.Status value with an mdm getpv query. The
 * parsed value is stored under key_param_onu_register_user_status, and the same builder and parser
 * handoff to the channel is used as in the other command classes.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.BeanOnuCmd;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class CheckAcsRegisteCommand implements CommandSpec {
    CheckAcsRegisteCommand() {
    }

    @Override
    public HashMap<String, Object> parseResponse(String str) throws ParseException {
        HashMap<String, Object> hashMap = new HashMap<>();
        if (TextUtils.isEmpty(str)) {
            throw new ParseException("命令没有返回", 0);
        }
        String[] split = str.split("\r\n");
        int length = split.length;
        for (int i = 0; i < length; i++) {
            String str2 = split[i];
            // Only the first line containing Param value= is parsed; a reply without one gives an
            // empty map, not an error.
            if (!TextUtils.isEmpty(str2) && str2.contains("Param value=")) {
                hashMap.put("key_param_onu_register_user_status", ResponseParser.parseParamValue(str2));
                break;
            }
        }
        return hashMap;
    }

    @Override
    public String buildCommand(Map<String, Object> map) {
        return "mdm getpv InternetGatewayDevice.X_CT-COM_UserInfo.Status";
    }

    /**
     * Unlike the other commands, no timeout is set here, and a send failure propagates unchanged,
     * without the command name in its message.
     */
    public void execute(CommandChannel channel) throws Exception {
        if (channel != null) {
            BeanOnuCmd command = new BeanOnuCmd();
            command.setId(CommandType.EG_CHECK_ACS_REGISTE.ordinal());
            command.setName(CommandType.EG_CHECK_ACS_REGISTE.toString());
            command.setCode(0x30001);
            command.setParser(this);
            command.setBuilder(this);
            channel.send(command);
        }
    }
}
