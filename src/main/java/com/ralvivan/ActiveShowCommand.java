/*
 * Asks the device which PON partition is active and parses the reply into a map with
 * key_param_broadcom_partition set to GPON or EPON. execute hands the channel a BeanOnuCmd with
 * this object as builder and parser, so the channel sends buildCommand's fixed text and feeds the
 * reply to parseResponse.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.BeanOnuCmd;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class ActiveShowCommand implements CommandSpec {
    ActiveShowCommand() {
    }

    @Override
    public HashMap<String, Object> parseResponse(String str) throws ParseException {
        HashMap<String, Object> hashMap = new HashMap<>();
        // A null or empty reply is a parse error rather than an empty result, so callers can tell
        // a silent device from an unrecognised answer.
        if (TextUtils.isEmpty(str)) {
            throw new ParseException("命令没有返回", 0);
        }
        String[] split = str.split("\r\n");
        int length = split.length;
        for (int i = 0; i < length; i++) {
            String str2 = split[i];
            // Only the first line containing Active: is used: whether its value names GPON, EPON
            // or neither, the loop stops there, and the neither case returns an empty map instead
            // of throwing.
            if (!TextUtils.isEmpty(str2) && str2.contains("Active:")) {
                String a2 = ResponseParser.getValueAfter(str2, ":");
                if (!TextUtils.isEmpty(a2)) {
                    // GPON is tested first, so a value containing both names maps to GPON.
                    if (a2.contains("GPON")) {
                        hashMap.put("key_param_broadcom_partition", OnuState.PonType.GPON);
                        break;
                    } else if (a2.contains("EPON")) {
                        hashMap.put("key_param_broadcom_partition", OnuState.PonType.EPON);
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
        return "active show";
    }

    public void execute(CommandChannel channel) throws Exception {
        if (channel != null) {
            BeanOnuCmd command = new BeanOnuCmd();
            command.setId(CommandType.EG_GET_ACTIVE_SHOW.ordinal());
            command.setName(CommandType.EG_GET_ACTIVE_SHOW.toString());
            command.setCode(0x30201);
            command.setTimeout(0x4268);
            command.setParser(this);
            command.setBuilder(this);
            try {

                channel.send(command);
            } catch (Exception e) {
                // Adds the command name to the message so a caller can tell which command failed;
                // the original exception is not kept as the cause.
                throw new Exception(e.toString() + ":" + command.getName());
            }
        }
    }
}
