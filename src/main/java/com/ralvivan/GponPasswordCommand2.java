package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class GponPasswordCommand2 implements CommandSpec {

    public void send(CommandChannel commandChannel) throws Exception {
        if (commandChannel == null) return;
            CommandBean item = new CommandBean();
            item.setId(OnuCommand2.G_SET_GPON_PASSWORD.ordinal());
            item.setName(OnuCommand2.G_SET_GPON_PASSWORD.toString());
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
        String password = (String) data.get("key_param_gpon_sn_pwd");
        // A null or empty password is sent as an explicit "" so the command still carries an
        // argument.
        return String.format("mdm setpv InternetGatewayDevice.X_CT-COM_UserInfo.Password %s", TextUtils.isEmpty(password) ? "\"\"" : quoteArgument(password));

    }

    /**
     * Wraps the value in double quotes and backslash-escapes the characters a shell still expands
     * inside them, e.g. a"b$c becomes "a\"b\$c". CR and LF are rejected because they would break
     * the command line.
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
            // Any line containing "[ 0]" counts as success; otherwise the result is failure.
            if (s.contains("[ 0]"))
                return ResponseUtil.success();
        }
        return ResponseUtil.failure();
    }
}
