/*
 * Serializable bean for one terminal device: most String fields start as an empty string, while
 * bSn, bMac, bCemi and wiredSpeed start as null. The device-type setter normalizes one code and
 * keeps typeId in step, and three getters turn the stored frequencyId and wirelessProtocol codes
 * into display or request strings.
 */
package com.zenritor.network.sdk.bean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * @desc: 终端设备实体
 */
public final class Equipment implements Serializable {
    // 版本号必不可少
    private static final long serialVersionUID = 1L;
    private long equipmentId;
    private long manufacturerId;
    private long webId;
    private String equipmentName="";
    private int type;
    private int deviceType;
    private int snType;
    private int typeId;
    private int wirelessProtocol;
    private String mode="";
    private String wirelessSpeed="";
    private String power="";
    private String protocols="";
    private String frequencyId="";
    private String sn="";
    private String deviceTypeName="";
    private String model="";
    private String manufacturer="";
    private String imageUrl1="";
    private String imageUrl2="";
    private String imageUrl3="";
    private String color="";
    private String description="";
    private String position="";
    private String bSn;
    private String bMac;
    private String bCemi;
    private String wiredSpeed;
    private boolean isCheckDel;
    /**
     *最后一次扫码时间
     */
    private transient long latestPickTime;

    /**
     * Code 7 is stored as 9 and any other value as given; typeId is then overwritten with the
     * stored value, so setDeviceType(7) leaves both fields at 9.
     */
    public void setDeviceType(int deviceType) {
        if(deviceType==7){
            this.deviceType=9;
        }else{
            this.deviceType=deviceType;
        }
        typeId=this.deviceType;
    }


    /**
     * An empty or null frequencyId gives ""; "1", "2" and "3" map to their labels, and any other
     * code, such as "4", falls back to "2.4G".
     */
    public String getFrequencyRangeTxt() {
        if (!TextUtils.isEmpty(frequencyId)) {
            switch (frequencyId) {
                case "1":
                    return "2.4G&5G";
                case "2":
                    return "2.4G";
                case "3":
                    return "5G";
                default:
                    return "2.4G";
            }
        }
        return "";
    }

    /**
     * Only code "2" yields "0"; every other code, including an unknown one and an empty or null
     * frequencyId, yields "1".
     */
    public String getFrequencyRange() {
        if (!TextUtils.isEmpty(frequencyId)) {
            switch (frequencyId) {
                case "1":
                    return "1";
                case "2":
                    return "0";
                case "3":
                    return "1";
                case "4":
                    return "1";
            }
        }
        return "1";
    }

    /**
     * Codes 1 to 3 map to WIFI4 to WIFI6; any other number gives an empty string.
     */
    public String getWirelessProtocolStr(){
        switch (wirelessProtocol) {
            case 1:
                return "WIFI4";
            case 2:
                return "WIFI5";
            case 3:
                return "WIFI6";
        }
        return "";
    }

}
