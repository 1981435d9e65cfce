/*
 * Registers a command that asks the device for its MAC address. The reply goes through
 * ParseUtil.parseMac, and the result is returned under a single key.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class BaseMacCommand implements CommandSpec {
    public void register(CommandChannel c) throws Exception {
        if (c == null) {
            return;
        }
        CommandBean baseMacCommand = new CommandBean();
        baseMacCommand.setId(CommandType.E_GET_BASE_MAC.ordinal());
        baseMacCommand.setName(CommandType.E_GET_BASE_MAC.toString());
        baseMacCommand.setCode(0x20201);
        baseMacCommand.setBuilder(this);
        baseMacCommand.setParser(this);
        c.addCommand(baseMacCommand);
    }

    @Override
    public HashMap<String, Object> parseResponse(String str) throws ParseException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (TextUtils.isEmpty(str)) {
            throw new ParseException("命令没有返回", 0);
        }
        map.put("key_param_epon_mac", ParseUtil.parseMac(str));
        return map;
    }

    /**
     * The parameter map is ignored, so every call builds the same fixed query.
     */
    @Override
    public String buildCommand(Map<String, Object> map) {
        return "prolinecmd macshow";
    }

}
