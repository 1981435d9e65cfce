/*
 * Builds the keep-alive task for the vendor that OnuState reports; only ZTE and Broadcom get one.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;
import com.ralvivan.support.util.Logger;

/***
 * ONU.
 * 
 *
 */
public class OnuTaskFactory {

     public static KeepAliveTask create(OnuEventListener delegate, OnuCommandSession executor ,CommandBean onuInfo) {
		KeepAliveTask task = null;
		OnuState onuState = null;
		try {
			onuState = OnuState.getInstance();
			switch ( onuState.getVendor() ){
			case ZTE:
				task = new ZteKeepAliveTask(delegate, executor, onuInfo);
				break;
			case BROADCOM:
				task = new BroadcomKeepAliveTask(delegate, executor, onuInfo);
				break;
			default:
			}

		} catch (Exception exception) {
			// Other vendors, including Hisense, and any exception here yield null; the message is
			// logged under DriverFactory's class name.
			Logger.e(DriverFactory.class.getName(), exception.getMessage());
		}

		return task;
	}
}
