package com.ralvivan.support.onu.bean;

/**
 * An ONU start from OnuManager.startUpgrade, with the registration settings and the firmware image.
 */
public class UpgradeConfig extends BeanOnuInfo {
    public OnuConfig config;
    public String firmwarePath;
    public int retryCount;
    public boolean update;
    public boolean staticIp;
}
