/*
 * Reads the EPON LLID by running a shell command on the device and returns it as text under
 * "key_param_llid". sendCommand wraps this object as builder and parser in a CommandBean and sends
 * it; a null channel is ignored, and channel failures are rethrown with the command name appended.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 获得LLID
 */
class PonLlidCommand implements CommandSpec {
    public void sendCommand(CommandChannel commandChannel) throws Exception {
        if (commandChannel != null) {
            CommandBean commandBean = new CommandBean();
            commandBean.setId(OnuCommand2.E_GET_PON_INFO_LLID.ordinal());
            commandBean.setName(OnuCommand2.E_GET_PON_INFO_LLID.toString());
            commandBean.setCommandType(131073);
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
        // Three steps are joined by CRLF in one string: enter the shell, run the LLID query, and
        // leave the shell.
        return "sh\r\neponctl llid 0\r\nexit";
    }

    @Override
    public HashMap<String, Object> parseResponse(String msg) throws ParseException {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(msg)) {
            String[] strLines = msg.split("\r\n");
            for (String strLine : strLines) {
                if (!TextUtils.isEmpty(strLine) && strLine.contains("llid:")) {
                    // The line is split on single spaces and the second word is taken, whatever
                    // position "llid:" has. For a line "index llid:5", the second word is "llid:5"
                    // and the text after ":" is "5". Lines with fewer than two words are skipped,
                    // and each match overwrites the key, so the last one wins.
                    String[] strWords = strLine.split(" ");
                    if (strWords != null && strWords.length >= 2) {
                        String strLLID = strWords[1];
                        String szLLID = ResponseUtil.getValueAfter(strLLID, ":");
                        hashMap.put("key_param_llid", szLLID);
                    }
                }
            }
        } else {
            // A null or empty reply is reported as a ParseException.
            throw new ParseException("命令没有返回", 0);
        }
        return hashMap;
    }
}
