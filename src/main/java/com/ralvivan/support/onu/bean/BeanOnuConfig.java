package com.ralvivan.support.onu.bean;

import com.ralvivan.OnuState;

/**
 * Registration settings that applyConfig writes to the ONU.
 */
public class BeanOnuConfig {
    public String pppoeAccount;
    public String pppoePassword;
    public String loid;
    public String authLoid;
    public String authPassword;
    public WanSettings wanSettings = new WanSettings();
    public OnuState.PonType ponType = OnuState.PonType.UNKNOWN;

    public OnuState.PonType getPonType() {
        return ponType;
    }

    public static class WanSettings {
        public String pairKey;
        public String pairValue;
        public String name;
        public String user;
        public String pwd;
        public String vlanTag;
        public String vlanPri;
    }
}
