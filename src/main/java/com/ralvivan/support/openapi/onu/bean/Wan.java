/*
 * Holds one WAN interface's settings, stored with ORMLite in tb_wan, with foreign rows in tb_pppoe
 * and tb_netInfo, and passed between Android components as a Parcelable. Only fields that carry
 * @DatabaseField are stored. wanState, index and name travel only in parcels. equals compares only
 * the service model, and copy moves settings but not identity fields. writeToParcel and the Parcel
 * constructor must read and write in the same order. The nested PPPoE and NetInfo types follow the
 * same pattern, and each has its own copy and equals rules.
 */
package com.ralvivan.support.openapi.onu.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvivan.BaseEntity;

/**
 * Wan接口
 * <p>
 * Wan接口按服务模式划分为INTERNET,VOIP,TR069和其他.
 * </p>
 */
@DatabaseTable(tableName = "tb_wan")
public class Wan extends BaseEntity implements Parcelable {

    /**
     * These constants are the column names given in the annotations; columns without one get
     * ORMLite's default name, taken from the field name.
     */
    public static final String INTERFACE_NAME = "INTERFACE_NAME";
    public static final String NET_INFO = "NET_INFO";
    public static final String PPPOE_INFO = "PPPOE_INFO";

    /**
     * 1.接口名称
     */
    @DatabaseField(canBeNull = false, columnName = INTERFACE_NAME)
    public String interfaceName;

    /**
     * 2.接口状态
     */
    public WanState wanState;

    /**
     * 3.连接模式
     */
    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_STRING)
    public NetModel netModel;

    /**
     * 4.服务模式
     */
    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_STRING)
    public ServiceModel serviceModel;

    /**
     * 5.VLAN模式
     */
    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_STRING)
    public VlanModel vlanModel;

    /**
     * 6.VlanID
     * 默认值为-1
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int vlanID = -1;

    /**
     * 7.组播VlanID
     * 默认值为1
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    public int multicastVlanID = 1;

    /**
     * 8.PPPOE
     */
    @DatabaseField(canBeNull = true, columnName = PPPOE_INFO, foreign = true, foreignAutoRefresh = true)
    public PPPoE pppoe = new PPPoE();

    /**
     * 9.NetInfo
     */
    @DatabaseField(canBeNull = true, columnName = NET_INFO, foreign = true, foreignAutoRefresh = true)
    public NetInfo netInfo = new NetInfo();

    /**
     * 10.索引
     */
    public String index;

    /**
     * 11.名称
     */
    public String name;


    /**
     * ORMLite builds rows through this no-argument constructor; pppoe and netInfo start as empty
     * non-null objects.
     */
    public Wan() {
    }

    /**
     * 获取Index
     *
     * @return 相关接口的Index
     */
    public String getIndex() {
        // index and name have no @DatabaseField, so they are lost when the object is read back
        // from the database, though they survive a parcel round trip.
        return index;
    }

    /**
     * 设置Index
     *
     * @param index 相关接口的Index
     */
    public void setIndex(String index) {
        this.index = index;
    }

    /**
     * 获取Name
     *
     * @return 相关接口Name
     */
    public String getName() {
        return name;
    }

    /**
     * 设置Name
     *
     * @param name 相关接口的Name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取WAN的状态信息
     *
     * @return 相关接口状态信息
     */
    public WanState getWanState() {
        // wanState is not a database column either, so it is null on objects loaded from tb_wan.
        return wanState;
    }

    /**
     * 设置WAN的状态信息
     *
     * @param wanState WAN状态
     */
    public void setWanState(WanState wanState) {
        this.wanState = wanState;
    }

    /**
     * 获取WAN的连接模式
     */
    public NetModel getNetModel() {
        return netModel;
    }

    /**
     * 设置WAN连接模式
     */
    public void setNetModel(NetModel netModel) {
        this.netModel = netModel;
    }

    /**
     * 获取WAN服务模式
     */
    public ServiceModel getServiceModel() {
        return serviceModel;
    }

    /**
     * 设置WAN服务模式
     */
    public void setServiceModel(ServiceModel serviceModel) {
        this.serviceModel = serviceModel;
    }

    /**
     * 获取WAN接口名称
     */
    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * 设置WAN接口名称
     */
    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * 获取WAN的VLAN模式
     */
    public VlanModel getVlanModel() {
        return vlanModel;
    }

    /**
     * 设置WAN的VLAN模式
     */
    public void setVlanModel(VlanModel vlanModel) {
        this.vlanModel = vlanModel;
    }

    /**
     * 获取WAN的VlanID
     */
    public int getVlanID() {
        return vlanID;
    }

    /**
     * 设置WAN的VlanID
     */
    public void setVlanID(int vlanID) {
        this.vlanID = vlanID;
    }

    /**
     * 获取组播VlanID
     */
    public int getMulticastVlanID() {
        return multicastVlanID;
    }

    /**
     * 设置组播VlanID
     */
    public void setMulticastVlanID(int multicastVlanID) {
        this.multicastVlanID = multicastVlanID;
    }

    /**
     * 获取PPPoE接口信息
     */
    public PPPoE getPppoe() {
        // This can become null through setPppoe, through copy from a source whose pppoe is null,
        // or through a parcel that carried null.
        return pppoe;
    }

    /**
     * 设置PPPoE接口信息
     */
    public void setPppoe(PPPoE pppoe) {
        this.pppoe = pppoe;
    }

    /**
     * 获取网际协议详细信息
     */
    public NetInfo getNetInfo() {
        return netInfo;
    }

    /**
     * 设置网际协议详细信息
     */
    public void setNetInfo(NetInfo netInfo) {
        this.netInfo = netInfo;
    }

    @Override
    public boolean equals(Object obj) {
        // Because of this rule, List.contains or indexOf finds the first entry with the same
        // service model, for example any INTERNET WAN. Two WANs whose service models are both null
        // are also equal.
        if (obj instanceof Wan) {
            // Two Wan objects are equal when their service models are equal.
            if (this.getServiceModel() != ((Wan) obj).getServiceModel()) {
                return false;
            }

            return true;
        }
        return super.equals(obj);
    }

    /**
     * 复制操作,将对象拷贝到自己的实例中,不会拷贝自身的name,index等索引属性
     *
     * @param wan 复制值的源头
     *
     */
    public void copy(Wan wan) {
        // A null source throws IllegalStateException. The service model, net model, factoryConfig
        // and both VLAN ids are copied. id, index, name, interfaceName, wanState and vlanModel
        // keep their current values.
        if (null == wan) {
            throw new IllegalStateException();
        }
        this.setServiceModel(wan.getServiceModel());
        this.setNetModel(wan.getNetModel());
        this.setFactoryConfig(wan.isFactoryConfig());
        this.setMulticastVlanID(wan.getMulticastVlanID());
        this.setVlanID(wan.getVlanID());
        // When both pppoe objects are set, the source's values are copied. Otherwise the source's
        // object (possibly null) is shared, not duplicated, so later edits to it show in both.
        if (null != this.pppoe && null != wan.getPppoe()) {
            this.pppoe.copy(wan.getPppoe());
        }else {
            this.pppoe = wan.pppoe;
        }

        // Only this side is checked here. If the source's netInfo is null, NetInfo.copy resets
        // every field to an empty string instead of sharing null.
        if (null != this.netInfo) {
            this.netInfo.copy(wan.getNetInfo());
        }else {
            this.netInfo = wan.netInfo;
        }
    }

    @Override
    public String toString() {
        return "Wan{" +
                "id='" + id + '\''  +
                "isFactoryConfig='" + factoryConfig + '\'' +
                "index='" + index + '\'' +
                ", name='" + name + '\'' +
                ", interfaceName='" + interfaceName + '\'' +
                ", wanState=" + wanState +
                ", netModel=" + netModel +
                ", serviceModel=" + serviceModel +
                ", vlanModel=" + vlanModel +
                ", vlanID=" + vlanID +
                ", multicastVlanID=" + multicastVlanID +
                ", pppoe=" + pppoe +
                ", netInfo=" + netInfo +
                '}';
    }

    /**
     * 接口连接状态
     */
    public enum WanState {
        Disconneting,  //断开中
        DisConnected, //断开
        Connecting,  //连接中
        Connected,   //已连接
        Nonexistent, //不存在
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * 连接模式
     */
    public enum NetModel {
        STATIC,
        DHCP,
        PPPOE,
        BRIDGE
    }

    /**
     * 服务模式
     */
    public enum ServiceModel {
        INTERNET,
        VOIP,
        TR069,
        OTHER
    }


    /**
     * VLAN模式
     */
    public enum VlanModel {
        TAG,
        UNTAG,
        TRANSPARENT
    }

    /**
     * 以下接口是Parcelable回调的实现函数
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are written as ordinals with -1 for null, so netModel PPPOE is written as 2.
        // Reordering an enum's constants changes what an ordinal decodes to.
        dest.writeInt(this.id);
        dest.writeByte(factoryConfig ? (byte) 1 : (byte) 0);
        dest.writeString(this.index);
        dest.writeString(this.name);
        dest.writeString(this.interfaceName);
        dest.writeInt(this.wanState == null ? -1 : this.wanState.ordinal());
        dest.writeInt(this.netModel == null ? -1 : this.netModel.ordinal());
        dest.writeInt(this.serviceModel == null ? -1 : this.serviceModel.ordinal());
        dest.writeInt(this.vlanModel == null ? -1 : this.vlanModel.ordinal());
        dest.writeInt(this.vlanID);
        dest.writeInt(this.multicastVlanID);
        dest.writeParcelable(this.pppoe, flags);
        dest.writeParcelable(this.netInfo, flags);
    }


    protected Wan(Parcel in) {
        this.id = in.readInt();
        this.factoryConfig = in.readByte() != 0;
        this.index = in.readString();
        this.name = in.readString();
        this.interfaceName = in.readString();
        int tmpWanState = in.readInt();
        // Reverses the -1 marker: -1 gives null, and any other value indexes values(), so 3
        // decodes to Connected.
        this.wanState = tmpWanState == -1 ? null : WanState.values()[tmpWanState];
        int tmpNetModel = in.readInt();
        this.netModel = tmpNetModel == -1 ? null : NetModel.values()[tmpNetModel];
        int tmpServiceModel = in.readInt();
        this.serviceModel = tmpServiceModel == -1 ? null : ServiceModel.values()[tmpServiceModel];
        int tmpVlanModel = in.readInt();
        this.vlanModel = tmpVlanModel == -1 ? null : VlanModel.values()[tmpVlanModel];
        this.vlanID = in.readInt();
        this.multicastVlanID = in.readInt();
        // A null written by writeParcelable reads back as null here, so pppoe and netInfo may be
        // null after a round trip.
        this.pppoe = in.readParcelable(PPPoE.class.getClassLoader());
        this.netInfo = in.readParcelable(NetInfo.class.getClassLoader());
    }

    /**
     * Parcel uses this to rebuild objects written by writeToParcel, through the protected
     * constructor.
     */
    public static final Creator<Wan> CREATOR = new Creator<Wan>() {
        @Override
        public Wan createFromParcel(Parcel source) {
            return new Wan(source);
        }

        @Override
        public Wan[] newArray(int size) {
            return new Wan[size];
        }
    };

    /**
     * 错误信息
     */
    public enum ErrorNO {
        SUCCESS,
        FAIL,
        FAIL_WAN_NO_EXIST,  //请先创建一条该类型的Wan
        FAIL_SERVICE_MODE_ALREADY_EXISTED, //该服务模式已存在
        FAIL_MORE_THAN_THE_MAXIMUM_LIMIT //超过最大上限
    }

    /**
     * PPPOE
     */

    @DatabaseTable(tableName = "tb_pppoe")
    public static class PPPoE extends BaseEntity implements Parcelable {
        /**
         * Both columns reject null. Only user and password are parcelled, so the inherited id does
         * not survive a parcel round trip.
         */
        @DatabaseField(canBeNull = false, columnName = USER, dataType = DataType.STRING)
        public String user;

        @DatabaseField(canBeNull = false, columnName = PASSWORD, dataType = DataType.STRING)
        public String password;

        public static final String USER = "user";
        public static final String PASSWORD = "password";

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public PPPoE() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order must match the Parcel constructor: user, then password.
            dest.writeString(this.user);
            dest.writeString(this.password);
        }

        protected PPPoE(Parcel in) {
            this.user = in.readString();
            this.password = in.readString();
        }

        public static final Creator<PPPoE> CREATOR = new Creator<PPPoE>() {
            @Override
            public PPPoE createFromParcel(Parcel source) {
                return new PPPoE(source);
            }

            @Override
            public PPPoE[] newArray(int size) {
                return new PPPoE[size];
            }
        };

        /**
         * A null source throws IllegalStateException; both strings are copied as references, nulls
         * included.
         */
        public void copy(PPPoE pppoe) {
            if (null == pppoe) {
                throw new IllegalStateException();
            }
            this.setUser(pppoe.getUser());
            this.setPassword(pppoe.getPassword());
        }

        @Override
        public String toString() {
            return "PPPoE{" +
                    "user='" + user + '\'' +
                    ", password='" + password + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PPPoE) {
                String user = ((PPPoE) obj).getUser();
                String password = ((PPPoE) obj).getPassword();
                // If the other object's user or password is empty, the result is false, unless
                // that object is compared with itself. A null local field with a non-empty other
                // gives false through String.equals.
                if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
                    return obj == this;
                }
                // For example, if both sides hold user "a" and password "b", the result is true; a
                // different password on either side gives false.
                return user.equals(this.user) && password.equals(this.password);
            }
            return super.equals(obj);
        }
    }

    /**
     * 网际协议
     */
    @DatabaseTable(tableName = "tb_netInfo")
    public static class NetInfo extends BaseEntity implements Parcelable {
        /**
         * ip, mask, gateway and dns1 reject null in the database, while dns2 may be null; copy
         * keeps to that rule.
         */
        @DatabaseField(canBeNull = false, columnName = NetInfo.IP, dataType = DataType.STRING)
        public String ip;
        @DatabaseField(canBeNull = false, columnName = NetInfo.MASK, dataType = DataType.STRING)
        public String mask;

        @DatabaseField(canBeNull = false, columnName = NetInfo.GATEWAY, dataType = DataType.STRING)
        public String gateway;

        @DatabaseField(canBeNull = false, columnName = NetInfo.DNS1, dataType = DataType.STRING)
        public String dns1;

        @DatabaseField(columnName = NetInfo.DNS2, dataType = DataType.STRING)
        public String dns2;

        public static final String IP = "IP";
        public static final String MASK = "MASK";
        public static final String GATEWAY = "GATEWAY";
        public static final String DNS1 = "DNS1";
        public static final String DNS2 = "DNS2";

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getMask() {
            return mask;
        }

        public void setMask(String mask) {
            this.mask = mask;
        }

        public String getGateway() {
            return gateway;
        }

        public void setGateway(String gateway) {
            this.gateway = gateway;
        }

        public String getDns1() {
            return dns1;
        }

        public void setDns1(String dns1) {
            this.dns1 = dns1;
        }

        public String getDns2() {
            return dns2;
        }

        public void setDns2(String dns2) {
            this.dns2 = dns2;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Five strings are written in a fixed order, which the Parcel constructor below reads
            // back in the same order; the inherited id is not included.
            dest.writeString(this.ip);
            dest.writeString(this.mask);
            dest.writeString(this.gateway);
            dest.writeString(this.dns1);
            dest.writeString(this.dns2);
        }

        protected NetInfo(Parcel in) {
            this.ip = in.readString();
            this.mask = in.readString();
            this.gateway = in.readString();
            this.dns1 = in.readString();
            this.dns2 = in.readString();
        }

        public static final Creator<NetInfo> CREATOR = new Creator<NetInfo>() {
            @Override
            public NetInfo createFromParcel(Parcel source) {
                return new NetInfo(source);
            }

            @Override
            public NetInfo[] newArray(int size) {
                return new NetInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        public NetInfo() {
        }

        public void copy(NetInfo netInfo) {
            if (null == netInfo) {
                // A null source clears every field to an empty string, so the non-null columns
                // still get a value.
                this.ip = "";
                this.mask = "";
                this.gateway = "";
                this.dns1 = "";
                this.dns2 = "";
            } else {
                // Null or empty values become "" for the four required fields.
                this.ip = TextUtils.isEmpty(netInfo.getIp()) ? "" : netInfo.getIp();
                this.mask = TextUtils.isEmpty(netInfo.getMask()) ? "" : netInfo.getMask();
                this.gateway = TextUtils.isEmpty(netInfo.getGateway()) ? "" : netInfo.getGateway();
                this.dns1 = TextUtils.isEmpty(netInfo.getDns1()) ? "" : netInfo.getDns1();
                // dns2 is copied as is and may stay null, which its column allows.
                this.dns2 = netInfo.getDns2();
            }

        }

        @Override
        public String toString() {
            return "NetInfo{" +
                    "ip='" + ip + '\'' +
                    ", mask='" + mask + '\'' +
                    ", gateway='" + gateway + '\'' +
                    ", dns1='" + dns1 + '\'' +
                    ", dns2='" + dns2 + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NetInfo) {
                String ip = ((NetInfo) obj).getIp();
                String mask = ((NetInfo) obj).getMask();
                String gateway = ((NetInfo) obj).getGateway();
                String dns1 = ((NetInfo) obj).getDns1();
                String dns2 = ((NetInfo) obj).getDns2();
                // dns2 is ignored. Any empty ip, mask, gateway or dns1 on the other side makes the
                // result false, unless the object is compared with itself.
                if(TextUtils.isEmpty(ip) || TextUtils.isEmpty(mask) || TextUtils.isEmpty(gateway) || TextUtils.isEmpty(dns1)) return obj == this;
                // For example, two objects with the same ip, mask, gateway and dns1 but different
                // dns2 values are equal.
                return ip.equals(this.ip) && mask.equals(this.mask) && gateway.equals(this.gateway) && dns1.equals(this.dns1);
            }
            return super.equals(obj);
        }
    }
}
