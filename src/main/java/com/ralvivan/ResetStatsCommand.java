/*
 * Sends ctwan resetstats and turns the reply into an exec-result map through
 * ResponseParser.parseExecResult.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.BeanOnuCmd;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class ResetStatsCommand implements CommandSpec {
    ResetStatsCommand() {
    }

    /**
     * The channel calls back buildCommand and parseResponse, and a send failure is rethrown with
     * the command name added to its message.
     */
    public void execute(CommandChannel channel) throws Exception {
        if (channel != null) {
            BeanOnuCmd command = new BeanOnuCmd();
            command.setId(CommandType.EG_CLR_PON_STAT.ordinal());
            command.setName(CommandType.EG_CLR_PON_STAT.toString());
            command.setCode(0x20102);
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

    @Override
    public HashMap<String, Object> parseResponse(String str) throws ParseException {
        return ResponseParser.parseExecResult(str);
    }

    @Override
    public String buildCommand(Map<String, Object> map) {
        return "ctwan resetstats";
    }
}
