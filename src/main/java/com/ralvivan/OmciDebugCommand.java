package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 光猫OMCI抓包开启命令
 */
class OmciDebugCommand implements CommandSpec {
    public void send(CommandChannel commandChannel) throws Exception {
        if (commandChannel == null) return;
        CommandBean item = new CommandBean();
        item.setId(OnuCommand2.G_SET_OMCI_DEBUG.ordinal());
        item.setName(OnuCommand2.G_SET_OMCI_DEBUG.toString());
        // Flags 66050 = 0x10202: GPON, config and set.
        item.setFlags(66050);
        item.setTimeout(17000);
        item.setParser(this);
        item.setBuilder(this);
        try {
            commandChannel.execute(item);
        } catch (Exception e) {
            throw new Exception(e.toString() + ":" + item.getName());
        }
    }

    @Override
    public HashMap<String, Object> parseResponse(String response) throws ParseException {
        // The response is not inspected, so any reply, even an empty one, produces the same
        // success result.
        return ResponseUtil.singleResult("SUCCESS");
    }

    @Override
    public String buildCommand(Map<String, Object> data) {
        return "omci capture control --state on --overwrite y";
    }
}
