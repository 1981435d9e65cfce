// Stand-in for the tester box vendor's network settings of one interface (see StNetMnger): empty on this machine.
package com.ralvivan.support.openapi;

public class StNetCfgInfo {

    private String ip = "";
    private String netmask = "";
    private String gateway = "";
    private String dns1 = "";
    private String dns2 = "";

    public String getIP() {
        return ip;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public String getDNS1() {
        return dns1;
    }

    public String getDNS2() {
        return dns2;
    }

    @Override
    public String toString() {
        return "ip=" + ip + ", netmask=" + netmask + ", gateway=" + gateway + ", dns1=" + dns1 + ", dns2=" + dns2;
    }
}
