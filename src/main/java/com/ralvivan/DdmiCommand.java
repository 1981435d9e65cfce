/*
 * Registers the optical-module diagnostics query and turns its line-oriented reply into display
 * strings with units. The parser splits the reply into lines and matches each line against one
 * label. It takes the value with ParseUtil.getValue and formats it for temperature, supply
 * voltage, bias current, transmit power or receive power.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

class DdmiCommand implements CommandSpec {

    public void register(CommandChannel c) throws Exception {
        if (c == null) {
            return;
        }
        CommandBean ddmiCommand = new CommandBean();
        ddmiCommand.setId(CommandType.EG_GET_DDMI.ordinal());
        ddmiCommand.setName(CommandType.EG_GET_DDMI.toString());
        ddmiCommand.setCode(0x30101);
        ddmiCommand.setBuilder(this);
        ddmiCommand.setParser(this);
        // A failure to add the command is rethrown as a plain Exception. Its message is the
        // original exception's toString, then ":" and the command name.
        try {
            c.addCommand(ddmiCommand);
        } catch (Exception e) {
            throw new Exception(e.toString() + ":" + ddmiCommand.getName());
        }
    }

    @Override
    public HashMap<String, Object> parseResponse(String Str) throws ParseException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (TextUtils.isEmpty(Str)) {
            throw new ParseException("命令没有返回", 0);
        }
        // Lines are tested in the order the labels appear below, and the first label a line
        // contains decides its branch. A line with no known label is ignored, and a repeated label
        // overwrites the earlier entry. Labels that never appear leave their key out of the map.
        String[] arr = Str.split("\r\n");
        for (String sss : arr) {
            if (TextUtils.isEmpty(sss)) {
                continue;
            }
            if (sss.contains("temperature:")) {//发射板的温度
                String str = ParseUtil.getValue(sss) + "°c";
                map.put("key_param_trans_temperature", str);
            } else if (sss.contains("supplyVoltage:")) {//供电电压
                // The raw voltage is divided by 1000 and shown with three decimals, so "3300"
                // becomes "3.300 V". A non-numeric value throws NumberFormatException, which is
                // not caught here.
                float f = Float.parseFloat(ParseUtil.getValue(sss)) / 1000.0F;
                DecimalFormat df = new DecimalFormat("##0.000 V");
                map.put("key_param_supply_voltage", df.format(f));
            } else if (sss.contains("txBiasCurrent:")) {//偏置电流
                String str = ParseUtil.getValue(sss) + "mA";
                map.put("key_param_bias_current", str);
            } else if (sss.contains("txPower:")) {//发射光功率
                String str;
                String rxPower = ParseUtil.getValue(sss);
                // A zero value such as "0.0" is shown as "-- dBm"; all other values
                // must parse as a float.
                if (rxPower.trim().matches("[+-]?0+\\.0+")) {
                    str = "-- dBm";
                } else {
                    // Non-zero powers keep their sign and get three decimals, so "-12.5" becomes
                    // "-12.500 dBm".
                    float station = Float.parseFloat(rxPower);
                    DecimalFormat df = new DecimalFormat("##0.000 dBm");
                    str = df.format(station);
                }
                map.put("key_param_tx_power", str);
            } else if (sss.contains("rxPower:")) {//接收光功率
                String str;
                String rxPower = ParseUtil.getValue(sss);
                // Receive power follows the same zero rule as transmit power. A value such as
                // "0.00" yields "-- dBm".
                if (rxPower.trim().matches("[+-]?0+\\.0+")) {
                    str = "-- dBm";
                } else {
                    float station = Float.parseFloat(rxPower);
                    DecimalFormat df = new DecimalFormat("##0.000 dBm");
                    str = df.format(station);
                }
                map.put("key_param_rx_power", str);
            }
        }
        return map;
    }

    @Override
    public String buildCommand(Map<String, Object> commandParams) {
        return "ponmgr system get ddmi";
    }

}
