/*
 * Returns a ZTE or Broadcom checker, or DeviceInfoLoader for Hisense, according to OnuState's
 * vendor. Any other vendor yields null, so callers must check before calling check().
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

/**
 * 设备信息探测工厂方法；
 *
 */
class VersionCheckerFactory {
	static VersionChecker create(OnuCommandSession cmdExec, CommandBean onuInfo){
		OnuState onuState = OnuState.getInstance();
		
		VersionChecker checker = null;
		switch (onuState.getVendor()) {
		case ZTE:
			checker = new ZteVersionChecker(cmdExec,onuInfo);
			break;
		case BROADCOM:
			checker = new BroadcomVersionChecker(cmdExec, onuInfo);
			break;
		case HISENSE:
			checker = new DeviceInfoLoader(cmdExec, onuInfo);
			break;
		default:
			break;
		}
		return checker;
	}
}
