/*
 * Turns a requested PON type into the device command that activates that partition, and sends it
 * through a CommandChannel. The channel gets a BeanOnuCmd that names this object as both builder
 * and parser, so the command text comes from buildCommand and the reply becomes a result map
 * through ResponseParser.parseExecResult.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.BeanOnuCmd;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class ActivePartitionCommand implements CommandSpec {
    ActivePartitionCommand() {
    }

    @Override
    public String buildCommand(Map<String, Object> map) {
        // The map must hold an OnuState.PonType under key_param_broadcom_partition; a null map, a
        // missing key or a type other than GPON or EPON ends at the RuntimeException below.
        if (map != null && map.containsKey("key_param_broadcom_partition")) {
            OnuState.PonType ponType = (OnuState.PonType) map.get("key_param_broadcom_partition");
            switch (ponType) {
                case GPON:
                    return "active gpon";
                case EPON:
                    return "active epon";
            }
        }
        throw new RuntimeException("没有分区信息");
    }

    @Override
    public HashMap<String, Object> parseResponse(String str) throws ParseException {
        return ResponseParser.parseExecResult(str);
    }

    public void execute(CommandChannel channel) throws Exception {
        if (channel != null) {
            BeanOnuCmd command = new BeanOnuCmd();
            command.setId(CommandType.EG_ACTIVE_PARTITION.ordinal());
            command.setName(CommandType.EG_ACTIVE_PARTITION.toString());
            command.setCode(0x30202);
            command.setTimeout(0x4268);
            command.setParser(this);
            command.setBuilder(this);
            try {

                channel.send(command);
            } catch (Exception e) {
                // Rethrown as a plain Exception whose message is the original toString, a colon
                // and the command name; the original exception is not attached as the cause.
                throw new Exception(e.toString() + ":" + command.getName());
            }
        }
    }
}
