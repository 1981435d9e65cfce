/*
 * Sends a fixed request through a CommandChannel and turns the reply into one MAC address string.
 * execute puts this object on a CommandBean as both request spec and response spec. The channel
 * can then take the text from buildCommand and hand the reply to parseResponse.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;
import com.ralvivan.support.util.Logger;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 获取MAC地址命令
 */
class GetMacCommand implements CommandSpec {
    private static final String TAG = GetMacCommand.class.getSimpleName();

    /**
     * A null connector means nothing is sent. A send failure is rethrown as a plain Exception that
     * carries only the original exception's text joined to the bean's description.
     */
    public void execute(CommandChannel connector) throws Exception {
        if(connector != null) {
            CommandBean commandBean = new CommandBean();
            commandBean.setCommandId(OnuCommandCode.E_GET_MAC.ordinal());
            commandBean.setCommandName(OnuCommandCode.E_GET_MAC.toString());
            commandBean.setRequestFlags(131585);
            commandBean.setSpec(this);
            commandBean.setResponseSpec(this);
            try {
                connector.send(commandBean);
            } catch (Exception e) {

                throw new Exception(e.toString()+":"+commandBean.getDescription());
            }
        }
    }

    @Override
    public HashMap<String, Object> parseResponse(String response) throws ParseException {
        HashMap<String, Object> mMap =  new HashMap<>();
        //一定要判断是否为空
        if (TextUtils.isEmpty(response))
            throw new ParseException("命令没有返回",0);
        //返回的是多行字符串 先合并成一行
        Logger.d(TAG, "CMD:" + response);
        // Joining lines with spaces lets one substring span both tags. A reply with the lines "get
        // tag:", "00 1a 2b 3c 4d 5e" and "tag end" gives "00:1A:2B:3C:4D:5E" after the trim, the
        // space-to-colon swap and upper-casing.
        response = response.replace("\r\n", " ");
        try {
            //判断返回的结果中有没有start tag返回结果 有的话就解析出来
            int startIndex = response.indexOf("get tag:");
            //判断返回的结果中有没有end tag返回结果 有的话就解析出来
            int endIndex = response.indexOf("tag end");
            // If either tag is missing, the map comes back empty and nothing is thrown. The offset
            // 8 is the length of "get tag:", so the cut starts right after it.
            if(startIndex > -1 && endIndex > -1){
                //获得mac地址
                response = response.substring(startIndex + 8, endIndex).trim().replace(" ", ":").toUpperCase(Locale.ENGLISH);
                mMap.put("key_param_epon_mac",response);
                Logger.d(TAG,"MAC:"+response);
            }
        } catch (NullPointerException e) {
            Logger.e(TAG, e.getMessage());
        }
        return mMap;
    }

    @Override
    public String buildCommand(Map<String, Object> params) {
        return "setmac 2 32769";
    }
}
