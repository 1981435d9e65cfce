/*
 * Registers the device-account query and reduces its reply to one Tr069State.ServiceStatus. The
 * parser first collects the registerStatus and registerResult integers. It then maps the pair
 * through a small decision table, and the result is always stored under
 * "key_param_tr069_service_status".
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class DeviceAccountCommand implements CommandSpec {

    public void register(CommandChannel c) throws Exception {
        if (c == null) {
            return;
        }
        CommandBean commandDevConn = new CommandBean();
        commandDevConn.setId(CommandType.EG_GET_ENTRY_DEVICE_ACCOUNT.ordinal());
        commandDevConn.setName(CommandType.EG_GET_ENTRY_DEVICE_ACCOUNT.toString());
        commandDevConn.setCode(0x30101);
        commandDevConn.setBuilder(this);
        commandDevConn.setParser(this);
        c.addCommand(commandDevConn);
    }


    @Override
    public HashMap<String, Object> parseResponse(String result) throws ParseException {
        // RegisterResult value:0 表示正在下发配置 value:1表示下发成功 value:2表示下发失败
        HashMap<String, Object> map = new HashMap<String, Object>();
        Tr069State.ServiceStatus sStatus = Tr069State.ServiceStatus.ITMS_NOT_ISSUE_CONFIG; // 远程设备注册状态
        if (TextUtils.isEmpty(result)) {
            throw new ParseException("命令没有返回", 0);
        }
        String[] arr = result.split("\r\n");
        // 99 marks a field whose line is absent or whose value is empty. A value that is not an
        // integer throws NumberFormatException out of the parser.
        int registerStatus = 99;
        int registerResult = 99;
        for (String sss : arr) {
            if (TextUtils.isEmpty(sss)) {
                continue;
            }
            String str;
            // The loop stops at the first registerResult line, so a registerStatus line that comes
            // after it is never read. A line containing both labels is treated as registerStatus.
            if (sss.contains("registerStatus")) {
                str = ParseUtil.getValue(sss);
                if (!TextUtils.isEmpty(str)) {
                    registerStatus = Integer.parseInt(str);
                }
            } else if (sss.contains("registerResult")) {
                str = ParseUtil.getValue(sss);
                if (!TextUtils.isEmpty(str)) {
                    registerResult = Integer.parseInt(str);
                }
                break;
            }
        }

        // With status 0, results 0, 1, 2 and 99 pick a state, and any other result keeps the
        // initial ITMS_NOT_ISSUE_CONFIG. With status 5, only result 0 means success. For example,
        // status 5 with result 1 stays ITMS_NOT_ISSUE_CONFIG, and so does any other status,
        // including a missing one (99).
        if (registerStatus == 0) {
            switch (registerResult) {
                case 0:
                    sStatus = Tr069State.ServiceStatus.ITMS_IS_ISSUING_CONFIG;
                    break;
                case 1:
                    sStatus = Tr069State.ServiceStatus.ITMS_ISSUED_SUCCESS;
                    break;
                case 2:
                    sStatus = Tr069State.ServiceStatus.ITMS_ISSUED_FAIL;
                    break;
                case 99:
                    sStatus = Tr069State.ServiceStatus.ITMS_NOT_ISSUE_CONFIG;
                    break;
                default:
                    break;
            }
        } else if (registerStatus == 5) {
            if (registerResult == 0) {
                sStatus = Tr069State.ServiceStatus.ITMS_ISSUED_SUCCESS;
            }
        } else {
            sStatus = Tr069State.ServiceStatus.ITMS_NOT_ISSUE_CONFIG;
        }

        map.put("key_param_tr069_service_status", sStatus);
        return map;
    }

    @Override
    public String buildCommand(Map<String, Object> commandParams) {
        return "tcapi show deviceAccount_Entry";
    }

}
