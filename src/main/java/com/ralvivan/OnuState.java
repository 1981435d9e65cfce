/*
 * Holds, for the whole process, what is known about the attached ONU: power, init progress,
 * vendor, PON type, operator, versions and feature flags. OnuManager2, OnuLoginManager and
 * OnuPowerController write it during bring-up and reset it on failure or teardown. The setters for
 * power, start time, init state and vendor are package-private; the others are public.
 */
package com.ralvivan;

import com.ralvivan.support.util.TimeFormatter;

public final class OnuState {

    /**
     * UNKNOWN after reset; OnuLoginManager sets one of the others from the welcome banner or the
     * chosen login routine.
     */
    public enum Vendor {
        ZTE,
        BROADCOM,
        HISENSE,
        UNKNOWN
    }

    public enum Operator {
        UNKNOWN,
        CMCC,//移动
        CUCC,//联通
        CTCC,//电信
        SFU
    }

    /**
     * OnuManager2 sets INITING at power-on and INITED after a successful login; reset returns it
     * to UNINIT.
     */
    public enum InitState {
        UNINIT,
        INITING,
        INITED
    }

    /**
     * UNKNOWN after reset. A WAN instance requesting UNKNOWN never triggers a PON switch in
     * OnuLoginManager.
     */
    public enum PonType {
        UNKNOWN,
        EPON,
        GPON
    }

    private static OnuState instance;


    // 加电状态
    private boolean powered = false;

    // 启动时间
    private long startTime;
    //初始化ONU状态
    private InitState initState = InitState.UNINIT;
    //原厂状
    private Vendor vendor = Vendor.UNKNOWN;
    //pon链路类型
    private PonType ponType = PonType.UNKNOWN;
    //运营商
    private Operator operator = Operator.UNKNOWN;
    //软件版本
    private String sysVersion = "";
    //扩展软件版本
    private String sysExtendVersion = "";
    //硬件版本
    private String hardwareVersion = "";
    // 是否可以使用语音功能
    private boolean voipEnabled = false;
    // 是否可以使用otdr功能
    private boolean otdrEnabled = false;
    // 是否可以使用断网抓包功能
    private boolean captureEnabled = false;
    // 是否注册
    private boolean registered = false;
    // 是否已经认证通过
    private boolean authenticated = false;
    // 接入用户数量
    private int clientNum = 0;

    private OnuState() {
    }

    /**
     * The single instance is built on first use and reset at once, so its fields start from the
     * same values reset() gives.
     */
    public static OnuState getInstance() {
        if (instance == null) {
            instance = new OnuState();
            instance.reset();
        }
        return instance;
    }

    /**
     * Restores the default for each field listed and returns this, so a call can be chained as in
     * getInstance.
     */
    public OnuState reset() {
        powered = false;
        initState = InitState.UNINIT;
        voipEnabled = false;
        otdrEnabled = false;
        captureEnabled = false;
        ponType = PonType.UNKNOWN;
        operator = Operator.UNKNOWN;
        registered = false;
        authenticated = false;
        vendor = Vendor.UNKNOWN;
        clientNum = 0;
        // The start time becomes the current time, not zero, so a reset state still carries a real
        // timestamp.
        startTime = System.currentTimeMillis();
        sysVersion = "";
        sysExtendVersion = "";
        hardwareVersion = "";
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public PonType getPonType(){
        return ponType;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Set State ////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    void setPowered(boolean powered) {
        this.powered = powered;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    void setInitState(InitState initState) {
        this.initState = initState;
    }

    void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public void setPonType(PonType ponType) {
        this.ponType = ponType;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }

    public void setSysExtendVersion(String sysExtendVersion) {
        this.sysExtendVersion = sysExtendVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * The start time is printed as yyyy-MM-dd HH:mm:ss, and some labels differ from the field
     * names, such as ponType printed as OnuType.
     */
    @Override
    public String toString() {
        return "OnuState{" +
                "Pwr=" + powered +
                ", StartTime=" + TimeFormatter.format("yyyy-MM-dd HH:mm:ss", startTime) +
                ", init=" + initState +
                ", Verdor=" + vendor +
                ", OnuType=" + ponType +
                ", Operator=" + operator +
                ", sysVersion='" + sysVersion + '\'' +
                ", sysExtendVersion='" + sysExtendVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", Voip=" + voipEnabled +
                ", Otdr=" + otdrEnabled +
                ", Capture=" + captureEnabled +
                ", Registed=" + registered +
                ", authenticated=" + authenticated +
                ", ClientNum=" + clientNum +
                '}';
    }
}
