/*
 * Requests PON MAC traffic counters and maps each counter line of the reply onto a fixed result
 * key. execute registers this object on a CommandBean as both spec and response spec. buildCommand
 * supplies a fixed command text and parseResponse reads the reply.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;
import com.ralvivan.support.util.Logger;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取PON MAC统计信息命令
 */
class GetPonMacStatCommand implements CommandSpec {
	private static final String TAG = GetPonMacStatCommand.class.getSimpleName();

	public void execute(CommandChannel connector) throws Exception{
		if (connector != null) {
			CommandBean commandBean = new CommandBean();
			commandBean.setCommandId(OnuCommandCode.E_GET_PON_MAC_STAT.ordinal());
			commandBean.setCommandName(OnuCommandCode.E_GET_PON_MAC_STAT.toString());
			commandBean.setRequestFlags(131329);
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
		HashMap<String, Object> mMap =  new HashMap<String, Object>();
		if (TextUtils.isEmpty(response))
			throw new ParseException("命令没有返回",0);
		// Each line is read as name=value. Lines with no '=' are skipped, and text after a second
		// '=' is dropped, so "a=b=c" keeps only "b".
		String [] linesArray = response.split("\r\n");
		Logger.d(TAG, "总行数："+linesArray.length);
		// Names are tested with contains in this order, and the first match wins. The value is
		// stored as an untrimmed string, so "PacketsSent = 1024" puts " 1024" under
		// key_param_packets_sent. A counter that appears again overwrites the earlier value.
		for (String string : linesArray) {
			String [] splitString = string.split("=");
			if(splitString != null && splitString.length >1){
				if(splitString[0].contains("PacketsSent")){
					mMap.put("key_param_packets_sent", splitString[1]);
				}else if(splitString[0].contains("PacketsReceived")){
					mMap.put("key_param_apckets_received", splitString[1]);
				}else if(splitString[0].contains("DropPackets")){
					mMap.put("key_param_packets_droped", splitString[1]);
				}else if(splitString[0].contains("BytesSent")){
					mMap.put("key_param_bytes_sent", splitString[1]);
				}else if(splitString[0].contains("BytesReceived")){
					mMap.put("key_param_bytes_received", splitString[1]);
				}else if(splitString[0].contains("FECErrors")){
					mMap.put("key_param_fec_err", splitString[1]);
				}else if(splitString[0].contains("FCSErrors")){
					mMap.put("key_param_fcs_err", splitString[1]);
				}else if(splitString[0].contains("HECError")){
					mMap.put("key_param_hec_err", splitString[1]);
				}
			}
		}
		return mMap;
	}

	@Override
	public String buildCommand(Map<String, Object> params) {
		return "sendcmd 71 pondbg  getponmacstat";
	}
}
