/*
 * Runs addr show on the device and puts a MAC address taken from the reply under
 * key_param_epon_mac using ResponseParser.parseMac. The command goes through the channel with this
 * object as builder and parser.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.BeanOnuCmd;
import com.ralvivan.support.util.Logger;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class GetBaseMacCommand implements CommandSpec {

    private static final String TAG = GetBaseMacCommand.class.getSimpleName();

    GetBaseMacCommand() {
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
            // Every reply line is logged at debug level before it is tested.
            Logger.debug(TAG, "wan mac:" + str2);
            // A line counts as a MAC when splitting on colons gives exactly six parts, e.g.
            // 00:1a:2b:3c:4d:5e. There is no break, so when several lines qualify the last one
            // wins, and no match leaves the map empty.
            if (!TextUtils.isEmpty(str2) && str2.split(":").length == 6) {
                hashMap.put("key_param_epon_mac", ResponseParser.parseMac(str2));
            }
        }
        return hashMap;
    }

    @Override
    public String buildCommand(Map<String, Object> map) {
        return "addr show";
    }

    public void execute(CommandChannel channel) throws Exception {
        if (channel != null) {
            BeanOnuCmd command = new BeanOnuCmd();
            command.setId(CommandType.EG_GET_BASE_MAC.ordinal());
            command.setName(CommandType.EG_GET_BASE_MAC.toString());
            command.setCode(0x30201);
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
