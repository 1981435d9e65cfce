/*
 * Registers the CWMP entry query and turns its reply into a connection state and an inform-report
 * state. Both values are always put in the result map. Lines are trimmed, and lines containing
 * "AcsConnStatus" or "Inform_Status" have their integer values mapped to Tr069State enums. Missing
 * lines leave the defaults NO_REMOTE_REQ and UNKNOWN_ERROR.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class Tr069EntryCommand implements CommandSpec {

    public void register(CommandChannel c) throws Exception {
        if (c == null) {
            return;
        }
        CommandBean commandAcsConn = new CommandBean();
        commandAcsConn.setId(CommandType.EG_GET_ENTRY_CWMP.ordinal());
        commandAcsConn.setName(CommandType.EG_GET_ENTRY_CWMP.toString());
        commandAcsConn.setCode(0x30101);
        commandAcsConn.setBuilder(this);
        commandAcsConn.setParser(this);
        // A failure to add the command is rethrown with ":" and the command name appended to the
        // original exception's text.
        try {
            c.addCommand(commandAcsConn);
        } catch (Exception e) {
            throw new Exception(e.toString() + ":" + commandAcsConn.getName());
        }
    }

    @Override
    public HashMap<String, Object> parseResponse(String resultStr) throws ParseException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (TextUtils.isEmpty(resultStr)) {
            throw new ParseException("命令没有返回", 0);
        }
        String[] arr = resultStr.split("\r\n");
        Tr069State.InformStatus informResult = Tr069State.InformStatus.UNKNOWN_ERROR; // 远程管理平台上报信息状态
        Tr069State.ConnState connState = Tr069State.ConnState.NO_REMOTE_REQ; // 远程管理平台连接状态
        for (String resultadb : arr) {
            // Trimming comes first, so whitespace-only lines are skipped and matching ignores
            // surrounding spaces.
            resultadb = resultadb.trim();
            if (TextUtils.isEmpty(resultadb)) {
                continue;
            }
            // A missing value becomes 999 and so NO_REMOTE_REQ, while a non-integer value throws
            // NumberFormatException. The loop never breaks, so the last AcsConnStatus line decides
            // the state. For example, value 2 gives CONN_REQ_SUCCESS, unless the same line also
            // contains "CONN_REQ_FAIL".
            if (resultadb.contains("AcsConnStatus")) {
                int acsConnStatus = 999;
                String str = ParseUtil.getValue(resultadb);
                if (!TextUtils.isEmpty(str)) {
                    acsConnStatus = Integer.parseInt(str);
                }
                switch (acsConnStatus) {
                    case 1:
                        connState = Tr069State.ConnState.SESSION_INT;
                        break;
                    case 2:
                        connState = Tr069State.ConnState.CONN_REQ_SUCCESS;
                        break;
                    default:
                        connState = Tr069State.ConnState.NO_REMOTE_REQ;
                }
                // Text on the same line settles the state: SUCCESS or SESSION_INT keeps the
                // numeric result, FAIL overrides it, and the scan goes on so that
                // Inform_Status lines after it are still read.
                if (resultadb.contains("CONN_REQ_SUCCESS")) {
                    continue;
                } else if (resultadb.contains("CONN_REQ_FAIL")) {
                    connState = Tr069State.ConnState.CONN_REQ_FAIL;
                    continue;
                } else if (resultadb.contains("SESSION_INT")) {
                    continue;
                } else {
                    continue;
                }
            } else if (resultadb.contains("Inform_Status")) {
                // Values 0 to 8 each select one InformStatus. A missing or out-of-range value
                // gives UNKNOWN_ERROR, and the last Inform_Status line wins. A line that also
                // contains "AcsConnStatus" never reaches this branch.
                String str = ParseUtil.getValue(resultadb);
                int value = 999;
                if (!TextUtils.isEmpty(str)) {
                    value = Integer.parseInt(str);
                }
                switch (value) {
                    case 0:
                        informResult = Tr069State.InformStatus.NO_REPORT_GATEWAY_IS_BOOTING;
                        break;
                    case 1:
                        informResult = Tr069State.InformStatus.NO_REPORT_NO_REMOTE_WAN_CONN;
                        break;
                    case 2:
                        informResult = Tr069State.InformStatus.NO_REPORT_REMOTE_WAN_IS_INVALID;
                        break;
                    case 3:
                        informResult = Tr069State.InformStatus.NO_REPORT_WAN_DNS_IS_NULL;
                        break;
                    case 4:
                        informResult = Tr069State.InformStatus.NO_REPORT_INVALID_ACS_CONFIG;
                        break;
                    case 5:
                        informResult = Tr069State.InformStatus.NO_REPORT_ACS_RESOLVE_FAIL;
                        break;
                    case 6:
                        informResult = Tr069State.InformStatus.REPORTED_NO_RESPONSE;
                        break;
                    case 7:
                        informResult = Tr069State.InformStatus.SESSION_INTERRUPT;
                        break;
                    case 8:
                        informResult = Tr069State.InformStatus.REPORTED_SUCCESS;
                        break;
                    default:
                        informResult = Tr069State.InformStatus.UNKNOWN_ERROR;
                        break;
                }
            }
        }

        // Both keys are present in every successful result, holding either a parsed state or its
        // default.
        map.put("key_param_tr069_conn_state", connState); // 远程管理连接状态
        map.put("key_param_tr069_inform_state", informResult); // 远程管理主动信息上报状态
        return map;
    }

    @Override
    public String buildCommand(Map<String, Object> commandParams) {
        return "tcapi show Cwmp_Entry";
    }

}
