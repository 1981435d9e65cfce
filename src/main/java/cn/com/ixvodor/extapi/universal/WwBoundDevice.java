package cn.com.ixvodor.extapi.universal;

/**
 * The printer found for printing: how it is reached, its model, the device (a BluetoothDevice, an SSID or null) and
 * its name.
 */
public class WwBoundDevice {
    private WwCommon.ConnectType connectType = WwCommon.ConnectType.unknow;
    private WwCommon.DeviceType deviceType = WwCommon.DeviceType.unknow;
    private Object device;
    private String deviceName = "";

    public WwCommon.ConnectType getConnectType() {
        return connectType;
    }

    public void setConnectType(WwCommon.ConnectType connectType) {
        this.connectType = connectType;
    }

    public void setDeviceType(WwCommon.DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public Object getDevice() {
        return device;
    }

    public void setDevice(Object device) {
        this.device = device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
