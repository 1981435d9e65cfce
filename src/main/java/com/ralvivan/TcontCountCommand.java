package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 光猫tcount命令
 */
class TcontCountCommand implements CommandSpec {
    /**
     * Flags 65537 = 0x10001: GPON and get. Failures are rethrown with the command name appended.
     */
    public void send(CommandChannel commandChannel) throws Exception {
        if (commandChannel == null) return;
        CommandBean item = new CommandBean();
        item.setId(OnuCommand2.G_GET_PON_TCONT_COUNT.ordinal());
        item.setName(OnuCommand2.G_GET_PON_TCONT_COUNT.toString());
        item.setFlags(65537);
        item.setParser(this);
        item.setBuilder(this);
        try {
            commandChannel.execute(item);
        } catch (Exception e) {
            throw new Exception(e.toString() + ":" + item.getName());
        }
    }

    @Override
    public HashMap<String, Object> parseResponse(String response) throws ParseException {
        HashMap<String, Object> parsed = new HashMap<>();
        int num = 0;

        // parse fail
        if (TextUtils.isEmpty(response)) throw new ParseException("命令没有返回", 0);
        // Only the first "Param value" line counts. The count is 0 when that line is absent or its
        // value is empty or non-numeric, so a real 0 cannot be told apart from a failed read.
        String[] replies = response.split("\r\n");
        for (String s : replies) {
            if (TextUtils.isEmpty(s)) continue;
            s = s.trim();
            if (TextUtils.isEmpty(s)) continue;
            // 含参数值的行
            if (s.contains("Param value")) {
                String numString = ResponseUtil.extractValue(s, "=");
                if (TextUtils.isEmpty(numString)) break;
                String _num = numString.trim();
                if (TextUtils.isEmpty(_num) || !TextParser.isDigits(_num)) break;

                num = Integer.parseInt(_num);
                break;
            }
        }
        parsed.put("key_param_tcont_count", num);
        return parsed;
    }
    @Override
    public String buildCommand(Map<String, Object> data) {
        // Always reads AniG instance 1; the data map is ignored.
        return "mdm getpv InternetGatewayDevice.X_ITU_T_ORG.G_984_4.AniManagement.AniG.1.TotalTcontNumber";
    }
}
