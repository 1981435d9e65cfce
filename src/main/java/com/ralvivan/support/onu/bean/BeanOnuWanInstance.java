package com.ralvivan.support.onu.bean;

import com.ralvivan.OnuEnums;
import com.ralvivan.OnuState;

import java.util.ArrayList;
import java.util.List;

/**
 * One WAN connection of the ONU, as it is added through the WAN commands and listed back.
 */
public class BeanOnuWanInstance {
    public OnuState.Vendor vendor = OnuState.Vendor.UNKNOWN;
    public OnuState.PonType ponType = OnuState.PonType.UNKNOWN;
    public String loid;

    private String index;
    private OnuEnums.WanType wanType;
    private List<OnuEnums.BusinessType> businessTypes = new ArrayList<>();
    private String connectionStatus;
    private OnuEnums.VlanMode vlanMode = OnuEnums.VlanMode.ONU_VLAN_UNTAG;
    private int vlanId;
    private String username;
    private String password;
    private String ip;
    private String mask;
    private String gateway;
    private String dns1;
    private String dns2;

    public String getIndex() { return index; }

    public void setIndex(String index) { this.index = index; }

    public OnuEnums.WanType getWanType() { return wanType; }

    public void setWanType(OnuEnums.WanType wanType) { this.wanType = wanType; }

    public List<OnuEnums.BusinessType> getBusinessTypes() { return businessTypes; }

    /** "Connecting", "Connected" or another state word of the ONU. */
    public String getConnectionStatus() { return connectionStatus; }

    public void setConnectionStatus(String status) { connectionStatus = status; }

    public OnuEnums.VlanMode getVlanMode() { return vlanMode; }

    public void setVlanMode(OnuEnums.VlanMode vlanMode) { this.vlanMode = vlanMode; }

    public int getVlanId() { return vlanId; }

    public void setVlanId(int vlanId) { this.vlanId = vlanId; }

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public String getIp() { return ip; }

    public String getIpAddress() { return ip; }

    public void setIp(String ip) { this.ip = ip; }

    public String getMask() { return mask; }

    public String getSubnetMask() { return mask; }

    public void setMask(String mask) { this.mask = mask; }

    public String getGateway() { return gateway; }

    public void setGateway(String gateway) { this.gateway = gateway; }

    public String getDns1() { return dns1; }

    public String getPrimaryDns() { return dns1; }

    public void setDns1(String dns1) { this.dns1 = dns1; }

    public String getDns2() { return dns2; }

    public String getSecondaryDns() { return dns2; }

    public void setDns2(String dns2) { this.dns2 = dns2; }

    @Override
    public String toString() {
        return "Wan{" + index + ' ' + wanType + ' ' + businessTypes + " vlan=" + vlanMode + '/' + vlanId
                + " user=" + username + " ip=" + ip + " status=" + connectionStatus + '}';
    }
}
