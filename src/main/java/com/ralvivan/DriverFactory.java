/*
 * Lazily creates and caches a command channel and a command service for the vendor that OnuState
 * reports; getDriver also installs that vendor's command set into the new channel.
 */
package com.ralvivan;

/**
 * 驱动命令通道集合；
 * 
 *
 */
public class DriverFactory {

	/**
	 * 底层指令通道支持;
	 */
	private static CommandChannel driver;
	private static BaseOnuCommand service;

	/**
	 * 创建底层通信通道实例；
	 * 
	 * @return
	 */
	public static CommandChannel getDriver() {
		// The cache keeps whatever the first successful call built, so a later change of vendor is
		// not picked up.
		if (driver != null)
			return driver;
		OnuState onuState = OnuState.getInstance();
		switch (onuState.getVendor()) {
		case ZTE:
			driver = new ZteCommandChannel();
			new ZteCommandSet().install(driver);
			break;
		case BROADCOM:
			driver = new CommandRegistry();
			new BroadcomCommandSet().install(driver);
			break;
		case HISENSE:
			driver = new HisenseCommandChannel();
			new HisenseCommandSet().install(driver);
			break;
		// An unlisted vendor leaves the field null, so null is returned and the next call tries
		// again.
		default:
			break;
		}
		return driver;
	}

	public static BaseOnuCommand getService() {
		if (service != null)
			return service;

		OnuState onuState = OnuState.getInstance();
		switch (onuState.getVendor()) {
		case ZTE:
			service = new ZteOnuCommand();
			break;
		case BROADCOM:
			service = new BroadcomOnuCommand();
			break;
		case HISENSE:
			service = new HisenseOnuCommand();
			break;
		default:
			break;
		}

		return service;
	}
}
