/*
 * Registers the system query and pulls only the "ExtendVersion" value from its reply.
 * DeviceInfoLoader reads that value under "key_param_dev_info_software_ver_extent". The command
 * uses the same code as the device-info and PON-type commands but has its own id and name.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class ExtendVersionCommand implements CommandSpec {

    public void register(CommandChannel c) throws Exception {
        if (c == null) {
            return;
        }
        CommandBean cb = new CommandBean();
        cb.setId(CommandType.EG_GET_EXTERNAL_VERSION.ordinal());
        cb.setName(CommandType.EG_GET_EXTERNAL_VERSION.toString());
        cb.setCode(0x30001);
        cb.setBuilder(this);
        cb.setParser(this);
        c.addCommand(cb);
    }

    @Override
    public HashMap<String, Object> parseResponse(String resultStr) throws ParseException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (TextUtils.isEmpty(resultStr)) {
            throw new ParseException("命令没有返回", 0);
        }
        String[] arr = resultStr.split("\r\n");
        for (String sss : arr) {
            if (TextUtils.isEmpty(sss)) {
                continue;
            }
            // Scanning stops at the first matching line. If no line matches, the map comes back
            // empty and DeviceInfoLoader stores a null extended version.
            if (sss.contains("ExtendVersion=")) {
                map.put("key_param_dev_info_software_ver_extent", ParseUtil.getValueAfter(sss, "="));
                break;
            }
        }
        return map;
    }

    @Override
    public String buildCommand(Map<String, Object> commandParams) {
        return "tcapi show Sys";
    }

}
