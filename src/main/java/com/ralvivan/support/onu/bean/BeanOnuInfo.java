package com.ralvivan.support.onu.bean;

import com.ralvivan.Platform;
import com.ralvivan.support.util.SystemProps;

/**
 * What an ONU start needs: power mode, NIC settings (ip null means DHCP), TFTP root, and the ONU's
 * telnet address. The telnet address and the number of login attempts come from the settings
 * persist.onu.host, persist.onu.port and persist.onu.retries.
 */
public class BeanOnuInfo {
    public Platform.PonMode ponMode = Platform.PonMode.ONU2Pin;
    public String ip;
    public String netmask;
    public String gateway;
    public String dns1;
    public String dns2;
    public String tftpPath;
    public String host = SystemProps.get("persist.onu.host");
    public int port = Integer.parseInt(SystemProps.get("persist.onu.port", "23"));
    public int timeout;
    /** Seconds between status polls; -1 starts no poll. */
    public int pollInterval = -1;
    public int maxRetries = Integer.parseInt(SystemProps.get("persist.onu.retries", "3"));
    public boolean startKeepAlive;
    public boolean reconfigure;
    public BeanOnuWanInstance wanInstance;

    @Override
    public String toString() {
        return "BeanOnuInfo{ponMode=" + ponMode + ", ip=" + ip + ", netmask=" + netmask + ", gateway=" + gateway
                + ", dns1=" + dns1 + ", dns2=" + dns2 + ", tftpPath=" + tftpPath + ", host=" + host + ':' + port
                + ", timeout=" + timeout + ", pollInterval=" + pollInterval + ", maxRetries=" + maxRetries
                + ", keepAlive=" + startKeepAlive + ", reconfigure=" + reconfigure + ", wan=" + wanInstance + '}';
    }
}
