/*
 * Queries the device with active showreal and stores the partition named on its Real active: line
 * under key_param_broadcom_real_partition. It uses the same handoff as the other command classes:
 * the channel calls back buildCommand for the text and parseResponse for the reply.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.BeanOnuCmd;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class ActiveShowRealCommand implements CommandSpec {
    ActiveShowRealCommand() {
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
            // contains is case-sensitive, so the lowercase a in Real active: matters, and a line
            // that only says Active: does not match here. The first matching line ends the search
            // even when its value names neither GPON nor EPON, which leaves the map empty.
            if (!TextUtils.isEmpty(str2) && str2.contains("Real active:")) {
                String a2 = ResponseParser.getValueAfter(str2, ":");
                if (!TextUtils.isEmpty(a2)) {
                    // GPON wins when the value contains both names, because it is checked first.
                    if (a2.contains("GPON")) {
                        hashMap.put("key_param_broadcom_real_partition", OnuState.PonType.GPON);
                        break;
                    } else if (a2.contains("EPON")) {
                        hashMap.put("key_param_broadcom_real_partition", OnuState.PonType.EPON);
                        break;
                    }
                }
                break;
            }
        }
        return hashMap;
    }

    @Override
    public String buildCommand(Map<String, Object> map) {
        return "active showreal";
    }

    public void execute(CommandChannel channel) throws Exception {
        if (channel != null) {
            BeanOnuCmd command = new BeanOnuCmd();
            command.setId(CommandType.EG_GET_ACTIVE_SHOW_REAL.ordinal());
            command.setName(CommandType.EG_GET_ACTIVE_SHOW_REAL.toString());
            // The code and timeout match ActiveShowCommand's; only the id and name set from
            // CommandType tell the two commands apart.
            command.setCode(0x30201);
            command.setTimeout(0x4268);
            command.setParser(this);
            command.setBuilder(this);
            try {

                channel.send(command);
            } catch (Exception e) {
                throw new Exception(e.toString() + ":" + command.getName());
            }
        }
    }
}
