/*
 * Registers the command that selects the GPON or EPON configuration file and defines how it is
 * built and parsed. The channel keeps this object as both the builder and the parser. The caller
 * must supply the PON type in the parameter map. The reply is handed to ParseUtil.parseResult,
 * which checks it against the "writeflash" marker.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class ActivePartitionCommand2 implements CommandSpec {

    /**
     * A null channel makes registration a silent no-op. This is the only registered command in
     * these files with an explicit timeout.
     */
    public void register(CommandChannel c) throws Exception {
        if (c == null) {
            return;
        }
        CommandBean activeCommand = new CommandBean();
        activeCommand.setId(CommandType.EG_ACTIVE_PARTITION.ordinal());
        activeCommand.setName(CommandType.EG_ACTIVE_PARTITION.toString());
        activeCommand.setCode(0x30202);
        activeCommand.setTimeout(17000);
        activeCommand.setBuilder(this);
        activeCommand.setParser(this);
        c.addCommand(activeCommand);
    }

    @Override
    public String buildCommand(Map<String, Object> commandParams) {
        if (null == commandParams || !commandParams.containsKey("key_param_broadcom_partition")) {
            throw new RuntimeException("不知道激活哪个PON");
        }

        // Only GPON and EPON produce a command line, and any other enum value reaches the default
        // branch and throws. A value that is not a PonType fails with ClassCastException. A null
        // value fails with NullPointerException at the switch.
        OnuState.PonType p = (OnuState.PonType) commandParams.get("key_param_broadcom_partition");
        switch (p) {
            case GPON:
                return "prolinecmd romfileselect set ctromfile_gpon.cfg";
            case EPON:
                return "prolinecmd romfileselect set ctromfile_epon.cfg";
            default:
                throw new RuntimeException("不知道激活哪个PON");
        }
    }

    @Override
    public HashMap<String, Object> parseResponse(String result) throws ParseException {
        return ParseUtil.parseResult(result, "writeflash");
    }

}
