package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 光猫allocId命令
 */
class TcontAllocIdCommand implements CommandSpec {
    /**
     * Flags 65537 = 0x10001: GPON and get. A failure is rethrown with the command name appended to
     * the message.
     */
    public void send(CommandChannel commandChannel) throws Exception {
        if (commandChannel == null) return;
        CommandBean item = new CommandBean();
        item.setId(OnuCommand2.G_GET_PON_TCONT_ALLOCID.ordinal());
        item.setName(OnuCommand2.G_GET_PON_TCONT_ALLOCID.toString());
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
        // num stays 0 when there is no "Param value" line, or when its value is empty or not all
        // digits, so 0 also means "not read".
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
        // The result key is spelled "tcount", unlike the "tcont" input key, and callers must use
        // it as written.
        parsed.put("key_param_tcount_allocid", num);
        return parsed;

    }


    @Override
    public String buildCommand(Map<String, Object> data) {
        if (!data.containsKey("key_param_tcont_num")) {
            throw new RuntimeException("参数不正确");
        }
        // The value must be an Integer, e.g. 2 gives "...TCont.2.AllocId". Locale.ENGLISH keeps
        // the index in ASCII digits.
        int tcont_num = (int) data.get("key_param_tcont_num");
        return String.format(Locale.ENGLISH, "mdm getpv InternetGatewayDevice.X_ITU_T_ORG.G_984_4.AniManagement.TCont.%d.AllocId", tcont_num);
    }
   }
