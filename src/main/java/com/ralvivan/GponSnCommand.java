/*
 * Fetches the GPON SN name parameter from the device data model and splits it into a
 * four-character prefix and the rest. sendCommand registers this object as builder and parser in a
 * CommandBean with a timeout of 17000 and sends it; a null channel is ignored. The parsed parts go
 * into the map under "key_param_gpon_sn_prefix" and "key_param_gpon_sn".
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * gpon序列号相关
 */
class GponSnCommand implements CommandSpec {

    public void sendCommand(CommandChannel commandChannel) throws Exception {
        if (commandChannel != null) {
            CommandBean commandBean = new CommandBean();
            commandBean.setId(OnuCommand2.G_GET_GPON_SN.ordinal());
            commandBean.setName(OnuCommand2.G_GET_GPON_SN.toString());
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
        return "mdm getpv InternetGatewayDevice.X_CT-COM_UserInfo.SnName";
    }

    @Override
    public HashMap<String, Object> parseResponse(String msg) throws ParseException {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if (TextUtils.isEmpty(msg)) {
            // An empty or null reply counts as no answer.
            throw new ParseException("命令没有返回", 0);
        } else {
            String[] lines = msg.split("\r\n");
            for (String line : lines) {
                if (!TextUtils.isEmpty(line) && line.contains("Param value=")) {
                    String szSn = ResponseUtil.getValueAfter(line, "=");
                    // Only a 12-character value is split: "ABCD12345678" gives prefix "ABCD" and
                    // serial "12345678". Any other length leaves both keys out. The break below
                    // still ends the loop, so no later "Param value=" line is tried.
                    if (szSn.length() == 12) {
                        String prefix = szSn.substring(0, 4);
                        String suffix = szSn.substring(4);
                        hashMap.put("key_param_gpon_sn_prefix", prefix);
                        hashMap.put("key_param_gpon_sn", suffix);
                    }
                    break;
                }
            }
        }
        return hashMap;
    }
}
