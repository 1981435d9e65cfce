/*
 * Reports the GPON registration state by sending "gpon status" and mapping the O1 to O8 markers in
 * the reply onto GponRegState values. sendCommand packs this object as both builder and parser
 * into a CommandBean and passes it to the channel; a null channel is skipped, and channel failures
 * are rethrown with the command name appended. The result is a single map entry under
 * "key_param_gpon_reg_state".
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 注册的状态
 */
class GponRegCommand implements CommandSpec {
    public void sendCommand(CommandChannel commandChannel) throws Exception {
        if (commandChannel != null) {
            CommandBean commandBean = new CommandBean();
            commandBean.setId(OnuCommand2.G_GET_GPON_REG.ordinal());
            commandBean.setName(OnuCommand2.G_GET_GPON_REG.toString());
            commandBean.setCommandType(65793);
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
        return "gpon status";
    }

    @Override
    public HashMap<String, Object> parseResponse(String msg) throws ParseException {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(msg)) {
            String[] strSplit = msg.split("\r\n");
            // REG_INIT is the fallback when no line holds a marker. On each line the markers are
            // tried from O1 to O8 and the first one found decides. Across lines, the last matching
            // line overwrites earlier results: lines "state O2" then "state O5" give
            // REG_OPERATION.
            OnuEnums.GponRegState gponRegState = OnuEnums.GponRegState.REG_INIT;
            for (String strLine : strSplit) {
                if (!TextUtils.isEmpty(strLine)) {
                    // Matching is a plain substring search, so "O1" to "O8" anywhere on a line
                    // changes the result, not only inside a state field.
                    if (strLine.contains("O1")) {
                        gponRegState = OnuEnums.GponRegState.REG_INIT;
                    } else if (strLine.contains("O2")) {
                        gponRegState = OnuEnums.GponRegState.REG_STANDBY;
                    } else if (strLine.contains("O3")) {
                        gponRegState = OnuEnums.GponRegState.REG_SN;
                    } else if (strLine.contains("O4")) {
                        gponRegState = OnuEnums.GponRegState.REG_RANGING;
                    } else if (strLine.contains("O5")) {
                        gponRegState = OnuEnums.GponRegState.REG_OPERATION;
                    } else if (strLine.contains("O6")) {
                        gponRegState = OnuEnums.GponRegState.REG_POPUP;
                    } else if (strLine.contains("O7")) {
                        gponRegState = OnuEnums.GponRegState.REG_EMERGENCY_STOP;
                    } else if (strLine.contains("O8")) {
                        gponRegState = OnuEnums.GponRegState.REG_INVALID_STATE;
                    }
                }
            }
            hashMap.put("key_param_gpon_reg_state", gponRegState);
        } else {
            // A null or empty reply raises a ParseException instead of returning the REG_INIT
            // default.
            throw new ParseException("命令没有返回", 0);
        }
        return hashMap;
    }
}
