/*
 * Sends getregState and leaves all reply parsing to ResponseParser.parseRegState, so the keys of
 * the result map come from that parser. It uses the same code value as CheckAcsRegisteCommand but
 * a different id and name.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.BeanOnuCmd;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class GetAcsRegisteCommand implements CommandSpec {
    GetAcsRegisteCommand() {
    }

    @Override
    public String buildCommand(Map<String, Object> map) {
        return "getregState";
    }

    @Override
    public HashMap<String, Object> parseResponse(String str) throws ParseException {
        return ResponseParser.parseRegState(str);
    }

    public void execute(CommandChannel channel) throws Exception {
        if (channel != null) {
            BeanOnuCmd command = new BeanOnuCmd();
            command.setId(CommandType.EG_GET_ACS_REGISTE.ordinal());
            command.setName(CommandType.EG_GET_ACS_REGISTE.toString());
            command.setCode(0x30001);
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
