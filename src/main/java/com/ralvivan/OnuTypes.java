package com.ralvivan;

public class OnuTypes {
    public enum BusinessType {ONU_BUSINESS_INTERNET, ONU_BUSINESS_TR069, ONU_BUSINESS_VOIP, ONU_BUSINESS_OTHER}

    public enum VlanMode {ONU_VLAN_TAG, ONU_VLAN_UNTAG, ONU_VLAN_TRANSPARENT}
}
