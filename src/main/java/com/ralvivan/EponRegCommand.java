/*
 * Queries whether the EPON link is registered by sending a fixed console command and reducing the
 * text reply to one LinkState value. sendCommand fills a CommandBean with the id and name of the
 * OnuCommand2 constant, a command type and this object as both command builder and response
 * parser, then hands it to the channel. The channel is expected to call buildCommand for the text
 * to send and parseResponse for the reply. A null channel makes sendCommand do nothing.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * EPON是否注册上OLT
 */
class EponRegCommand implements CommandSpec {
    public void sendCommand(CommandChannel commandChannel) throws Exception {
        if (commandChannel != null) {
            CommandBean commandBean = new CommandBean();
            commandBean.setId(OnuCommand2.E_GET_EPON_REG.ordinal());
            commandBean.setName(OnuCommand2.E_GET_EPON_REG.toString());
            commandBean.setCommandType(131329);
            commandBean.setResponseParser(this);
            commandBean.setCommandBuilder(this);
            try {
                commandChannel.execute(commandBean);
            } catch (Exception e) {
                // A failure from the channel is rethrown as a plain Exception whose message adds
                // the command name, so the failing command can be told apart; the original
                // exception is not attached as the cause.
                throw new Exception(e.toString() + ":" + commandBean.getName());
            }
        }
    }


    @Override
    public String buildCommand(Map<String, Object> params) {
        return "epon status";
    }

    @Override
    public HashMap<String, Object> parseResponse(String msg) throws ParseException {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(msg)) {
            String[] strSplit = msg.split("\r\n");
            // NoLink is the fallback when no line holds a keyword. Every non-empty line is tested
            // and a later match overwrites an earlier one, so the last matching line wins. Within
            // one line "Up" is tested first, so a line containing both "Up" and "Error" gives Up.
            OnuEnums.LinkState whitelistStatus = OnuEnums.LinkState.NoLink;
            for (String strLine : strSplit) {
                if (!TextUtils.isEmpty(strLine)) {
                    if (strLine.contains("Up")) {
                        whitelistStatus = OnuEnums.LinkState.Up;
                    } else if (strLine.contains("NoLink")) {
                        whitelistStatus = OnuEnums.LinkState.NoLink;
                    } else if (strLine.contains("Error")) {
                        whitelistStatus = OnuEnums.LinkState.Error;
                    } else if (strLine.contains("Disabled")) {
                        whitelistStatus = OnuEnums.LinkState.Disabled;
                    }
                }
            }
            hashMap.put("key_param_epon_reg_state", whitelistStatus);
        } else {
            // A null or empty reply counts as no answer and is reported as a ParseException at
            // offset 0 instead of an empty map.
            throw new ParseException("命令没有返回", 0);
        }
        return hashMap;
    }

}
