/*
 * Registers the query for the PON link mode and maps the reply to an OnuState.PonType under
 * "key_param_dev_info_onutype". DeviceInfoLoader runs this command and copies the result into
 * OnuState.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class PonTypeCommand implements CommandSpec {

    public void register(CommandChannel c) throws Exception {
        if (c == null) {
            return;
        }
        CommandBean commandGetPonType = new CommandBean();
        commandGetPonType.setId(CommandType.EG_CHECK_PON_TYPE.ordinal());
        commandGetPonType.setName(CommandType.EG_CHECK_PON_TYPE.toString());
        commandGetPonType.setCode(0x30001);
        commandGetPonType.setBuilder(this);
        commandGetPonType.setParser(this);
        try {
            c.addCommand(commandGetPonType);
        } catch (Exception e) {
            throw new Exception(e.toString() + ":" + commandGetPonType.getName());
        }
    }

    @Override
    public HashMap<String, Object> parseResponse(String result) throws ParseException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (TextUtils.isEmpty(result)) {
            throw new ParseException("命令没有返回", 0);
        }
        String[] cmdArray = result.split("\r\n");
        // Lines whose extracted value is empty are skipped. The digit tests apply to the whole
        // line, not only the extracted value. A line containing "1" gives GPON and one containing
        // "2" gives EPON, and either ends the scan, with "1" taking priority. Other lines set
        // UNKNOWN but let a later line override it. A reply with no usable line returns an empty
        // map.
        for (String cmd : cmdArray) {
            if (TextUtils.isEmpty(ParseUtil.getValue(cmd))) {
                continue;
            } else if (cmd.contains("1")) {
                map.put("key_param_dev_info_onutype", OnuState.PonType.GPON);
                break;
            } else if (cmd.contains("2")) {
                map.put("key_param_dev_info_onutype", OnuState.PonType.EPON);
                break;
            } else {
                map.put("key_param_dev_info_onutype", OnuState.PonType.UNKNOWN);
            }
        }
        return map;
    }

    @Override
    public String buildCommand(Map<String, Object> commandParams) {
        return "tcapi get XPON_LinkCfg Mode";
    }

}
