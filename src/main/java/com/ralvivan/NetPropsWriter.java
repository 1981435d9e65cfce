/*
 * Writes the network card's address values and DNS settings into system properties through
 * SystemProps. Each setter maps one value to one fixed key, and most turn null into an empty
 * string first. writeAllProps hands ConfigRestorer eight callbacks, one per key. Each callback
 * sets its key back to empty or, for the recover flag, to "0".
 */
package com.ralvivan;

import com.ralvivan.support.util.ConfigRestorer;
import com.ralvivan.support.util.SystemProps;

public class NetPropsWriter {
	protected static void writeAllProps() {
		ConfigRestorer.register(new Runnable() {
			@Override
			public void run() {
				setNetIp("");
			}
		}, new Runnable() {
			@Override
			public void run() {
				setNetSubmask("");
			}
		}, new Runnable() {
			@Override
			public void run() {
				setNetGateway("");
			}
		}, new Runnable() {
			@Override
			public void run() {
				setNetDns1("");
			}
		}, new Runnable() {
			@Override
			public void run() {
				setNetDns2("");
			}
		}, new Runnable() {
			@Override
			public void run() {
				setRecoverDns(false);
			}
		}, new Runnable() {
			@Override
			public void run() {
				setPersistDns1("");
			}
		}, new Runnable() {
			@Override
			public void run() {
				setPersistDns2("");
			}
		});
	}

	/**
	 * @param ip 长ip（含"."etc.）
	 */
	static void setNetIp(String ip) {
		SystemProps.set("net.nc.ip", nullToEmpty(ip));
	}

	/**
	 * @param submask 长ip（含"."etc.）
	 */
	static void setNetSubmask(String submask) {
		SystemProps.set("net.nc.submask", nullToEmpty(submask));
	}

	/**
	 * @param gateway 长ip（含"."etc.）
	 */
	static void setNetGateway(String gateway) {
		SystemProps.set("net.nc.gateway", nullToEmpty(gateway));
	}

	/**
	 * @param dns1 长ip（含"."etc.）
	 */
	static void setNetDns1(String dns1) {
		SystemProps.set("net.nc.dns1", nullToEmpty(dns1));
	}

	/**
	 * @param dns2 长ip（含"."etc.）
	 */
	static void setNetDns2(String dns2) {
		SystemProps.set("net.nc.dns2", nullToEmpty(dns2));
	}

	static boolean isRecoverDns() {
		// Only the exact string "1" means enabled; a missing value or any other text reads as
		// false.
		if ("1".equals(SystemProps.get("persist.lan.recover_dns"))) {
			return true;
		} else {
			return false;
		}
	}

	static void setRecoverDns(boolean enable) {
		if (enable) {
			SystemProps.set("persist.lan.recover_dns", "1");
		} else {
			SystemProps.set("persist.lan.recover_dns", "0");
		}
	}

	/**
	 * @param dns1 长ip（含"."etc.）
	 */
	static void setPersistDns1(String dns1) {
		SystemProps.set("persist.lan.dns1", nullToEmpty(dns1));
	}

	/**
	 * @param dns2 长ip（含"."etc.）
	 */
	static void setPersistDns2(String dns2) {
		SystemProps.set("persist.lan.dns2", nullToEmpty(dns2));
	}

	/**
	 * The string setters pass their values through here, so a null argument is stored as an empty
	 * string.
	 */
	private static String nullToEmpty(String s) {
		if (s == null) {
			return "";
		}
		return s;
	}
}
