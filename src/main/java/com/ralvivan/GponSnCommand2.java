package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class GponSnCommand2 implements CommandSpec {
    public void send(CommandChannel commandChannel) throws Exception {
        if (commandChannel == null) return;
        CommandBean item = new CommandBean();
        item.setId(OnuCommand2.G_SET_GPON_SN.ordinal());
        item.setName(OnuCommand2.G_SET_GPON_SN.toString());
        // Flags 66050 = 0x10202: GPON, config and set.
        item.setFlags(66050);
        item.setTimeout(17000);
        item.setParser(this);
        item.setBuilder(this);
        try {
            commandChannel.execute(item);
        } catch (Exception e) {
            throw new Exception(e.toString() + ":" + item.getName());
        }
    }

    @Override
    public String buildCommand(Map<String, Object> data) {
        // The prefix key is required. The serial is appended to it, e.g. prefix "AB" and sn "12"
        // send "AB12".
        if(data != null && data.containsKey("key_param_gpon_sn_prefix")) {
            String pre = (String)data.get("key_param_gpon_sn_prefix");
            return String.format("mdm setpv InternetGatewayDevice.X_CT-COM_UserInfo.SnName %s", quoteArgument(pre+ (String) data.get("key_param_gpon_sn")));
        }else{
            throw new RuntimeException("参数为空sn prefix");
        }

    }

    /**
     * Quoting matches GponPasswordCommand2: the value goes in double quotes with ", \, $ and `
     * escaped, and a line break throws instead of splitting the command.
     */
    private static String quoteArgument(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for (char c : value.toCharArray()) {
            if (c == '\r' || c == '\n') throw new RuntimeException("参数不正确");
            if (c == '"' || c == '\\' || c == '$' || c == '`') sb.append('\\');
            sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }

    @Override
    public HashMap<String,Object> parseResponse(String response) throws ParseException {
        if (TextUtils.isEmpty(response)) throw new ParseException("命令没有返回", 0);
        String[] replies = response.split("\r\n");
        for (String s : replies) {
            if (TextUtils.isEmpty(s)) continue;
            // Succeeds only if some reply line contains "[ 0]". Anything else, including a reply
            // with no such line, is failure.
            if (s.contains("[ 0]"))
                return ResponseUtil.success();
        }

        return ResponseUtil.failure();

    }
}
