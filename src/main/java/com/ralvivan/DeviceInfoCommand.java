/*
 * Registers the device-information query and collects manufacturer, model, software version and
 * hardware version from its "Name=value" lines. Each value is taken with ParseUtil.getValueAfter
 * on "=".
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class DeviceInfoCommand implements CommandSpec {

    public void register(CommandChannel c) throws Exception {
        if (c == null) {
            return;
        }
        CommandBean infoCmd = new CommandBean();
        infoCmd.setId(CommandType.EG_GET_DEVICE_INFO.ordinal());
        infoCmd.setName(CommandType.EG_GET_DEVICE_INFO.toString());
        infoCmd.setCode(0x30001);
        infoCmd.setBuilder(this);
        infoCmd.setParser(this);
        c.addCommand(infoCmd);
    }

    @Override
    public HashMap<String, Object> parseResponse(String resultStr) throws ParseException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (TextUtils.isEmpty(resultStr)) {
            throw new ParseException("命令没有返回", 0);
        }
        // A label that never appears leaves its key absent, so a consumer reading that key gets
        // null. When a label repeats, the last occurrence wins.
        String[] arr = resultStr.split("\r\n");
        for (String sss : arr) {
            if (TextUtils.isEmpty(sss)) {
                continue;
            }
            // Each line can fill at most one key. The first label in this chain that the line
            // contains decides which one.
            if (sss.contains("Manufacturer=")) {// 设备厂商
                map.put("key_param_cpe_manufacturer", ParseUtil.getValueAfter(sss, "="));
            } else if (sss.contains("ModelName=")) {//设备型号
                map.put("key_param_c_productclass", ParseUtil.getValueAfter(sss, "="));
            } else if (sss.contains("CustomerSWVersion=")) {//设备软件版本
                map.put("key_param_dev_info_software_version", ParseUtil.getValueAfter(sss, "="));
            } else if (sss.contains("CustomerHWVersion=")) {//设备硬件版本
                map.put("key_param_dev_info_hardware_version", ParseUtil.getValueAfter(sss, "="));
            }
        }
        return map;
    }

    @Override
    public String buildCommand(Map<String, Object> commandParams) {
        return "tcapi show DeviceInfo";
    }

}
