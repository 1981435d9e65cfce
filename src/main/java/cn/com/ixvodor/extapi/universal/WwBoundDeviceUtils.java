/*
 * Works out which printer the app should use and how to reach it, returning a WwBoundDevice that
 * holds a ConnectType, a DeviceType, a device handle and a display name. The Bluetooth path first
 * checks the local adapter's own name, which marks the phone itself as an H50 or H51 serial-port
 * handheld. It then walks the paired devices and stops at the first whose lowercased name matches
 * a prefix table. The Wi-Fi path reads the current SSID and maps it through a similar table. Each
 * path fills a fresh WwBoundDevice and returns a result marked unknow when Bluetooth, Wi-Fi or a
 * needed permission is unavailable.
 */
package cn.com.ixvodor.extapi.universal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import cn.com.ixvodor.extapi.permissions.WwPermissionsUtils;
import cn.com.ixvodor.extapi.universal.WwCommon.ConnectType;
import cn.com.ixvodor.extapi.universal.WwCommon.DeviceType;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterNetWorkUtil;

import java.util.Set;

/**
 * Holds only static methods and no fields, so every call reads the current adapter, pairing list
 * or Wi-Fi state afresh.
 */
public class WwBoundDeviceUtils {

    /**
     * If BLUETOOTH_SCAN is not held, it calls popPermissionWindow and returns at once with both
     * types unknow and a null device. The caller therefore has to call again once the permission
     * is granted. When the permission is held, it defers to the no-argument overload.
     */
    public static WwBoundDevice getWwBoundDevice(Context context) {
        ConnectType connectType = ConnectType.bluetooth;
        DeviceType deviceType = DeviceType.unknow;
        WwBoundDevice boundDevice = new WwBoundDevice();
        if (!WwPermissionsUtils.checkPermission(context, "android.permission.BLUETOOTH_SCAN")) {
            WwPermissionsUtils.popPermissionWindow(context, null, "android.permission.BLUETOOTH_SCAN");
            connectType = ConnectType.unknow;
            deviceType = DeviceType.unknow;
            boundDevice.setConnectType(connectType);
            boundDevice.setDeviceType(deviceType);
            boundDevice.setDevice(null);
            return boundDevice;
        }
        boundDevice = getWwBoundDevice();
        return boundDevice;
    }

    /**
     * 获取连接类型
     *
     * @return 返回连接设备和设备类型 ConnectType.bluetooth 为蓝牙类设备，返回参数device为BluetoothDevice类型蓝牙设备
     * ConnectType.serialport为串口类设备，串口类设备device返回为null，DeviceType表示具体机器型号
     */
    @Deprecated
    public static WwBoundDevice getWwBoundDevice() {
        WwBoundDevice boundDevice = new WwBoundDevice();
        // These are the defaults: a scan that matches nothing leaves connectType bluetooth and
        // deviceType unknow, with no device and an empty name.
        ConnectType connectType = ConnectType.bluetooth;
        DeviceType deviceType = DeviceType.unknow;
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth off, there is nothing to look up, so both types are
        // unknow instead of keeping the bluetooth default.
        if (adapter == null || !adapter.isEnabled()) {
            connectType = ConnectType.unknow;
            deviceType = DeviceType.unknow;
            boundDevice.setConnectType(connectType);
            boundDevice.setDeviceType(deviceType);
            boundDevice.setDevice(null);
            return boundDevice;
        }
        // The adapter's own name identifies the host phone, not a paired printer. A match means
        // the printer is reached over a serial port, so no BluetoothDevice is returned.
        // Lowercasing makes the test case-insensitive.
        if (adapter.getName().toLowerCase().contains("h50") || adapter.getName().toLowerCase().contains("ixvodor h50") || adapter.getName().toLowerCase().contains("cahy-d02")) {
            connectType = ConnectType.serialport;
            deviceType = DeviceType.h50;
            boundDevice.setConnectType(connectType);
            boundDevice.setDeviceType(deviceType);
            boundDevice.setDevice(null);
            boundDevice.setDeviceName("H50");
            return boundDevice;
        }
        // This runs after the H50 test, so an adapter name containing both h50 and h51 is reported
        // as H50.
        if (adapter.getName().toLowerCase().contains("h51") || adapter.getName().toLowerCase().contains("ixvodor-h51") || adapter.getName().toLowerCase().contains("qcom-btd")) {
            connectType = ConnectType.serialport;
            deviceType = DeviceType.h51;
            boundDevice.setConnectType(connectType);
            boundDevice.setDeviceType(deviceType);
            boundDevice.setDevice(null);
            boundDevice.setDeviceName("H51");
            return boundDevice;
        }
        BluetoothDevice bdevice = null;
        // 获取已匹配的列表
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        // The loop breaks on the first match, so when several printers are paired, the iteration
        // order of the bonded set decides which one wins. Devices with a null name are skipped.
        for (BluetoothDevice rd : devices) {
            if (rd.getName() == null) {
                continue;
            }
            // Matching uses the lowercased name. For example, a paired "P70S-1234" becomes
            // "p70s-1234", passes over the p70 test because of its p70s guard, and is set to p70s.
            String name = rd.getName().toLowerCase();
            if (name.startsWith("p1200")) {
                deviceType = DeviceType.p1200;
                bdevice = rd;
                break;
            }
            // This must stay ahead of the plain "h50" prefix and the "ixvodor" prefix below. Any
            // name containing "ixvodor h5" resolves to h50 here.
            if (name.startsWith("h50 printer") || name.contains("ixvodor h5")) {
                deviceType = DeviceType.h50;
                bdevice = rd;
                break;
            }
            // 旧版H50不返回蓝牙设备对象
            if (name.startsWith("h50")) {
                // This is reached only for h50 names that are not "h50 printer". bdevice stays
                // null, so the result carries no device and an empty device name.
                connectType = ConnectType.h50_old;
                deviceType = DeviceType.h50;
                break;
            }
            //H51 系列
            if (name.contains("h51") || name.contains("ixvodor-h51") || name.contains("qcom-btd")) {
                deviceType = DeviceType.h51;
                bdevice = rd;
                break;
            }
            //W10系列，不返回蓝牙设备对象
            if (name.startsWith("w10") || name.startsWith("ixvodor")) {
                // Like h50_old, this branch leaves bdevice null, so callers get the connect type
                // but no device object.
                connectType = ConnectType.w10;
                deviceType = DeviceType.w10;
                break;
            }
            //P20
            if (name.startsWith("p20")) {
                deviceType = DeviceType.p20;
                bdevice = rd;
                break;
            }
            //P30
            if (name.startsWith("p30")) {
                deviceType = DeviceType.p30;
                bdevice = rd;
                break;
            }
            //P31
            if (name.startsWith("p31")) {
                deviceType = DeviceType.p31;
                bdevice = rd;
                break;
            }
            //P50
            if (name.startsWith("p50")) {
                deviceType = DeviceType.p50;
                bdevice = rd;
                break;
            }
            //P51
            if (name.startsWith("p51")) {
                deviceType = DeviceType.p51;
                bdevice = rd;
                break;
            }
            //70系列（P70和P70S蓝牙名前一样）
            if (name.startsWith("p70") && !name.startsWith("p70s")) {
                deviceType = DeviceType.p70;
                bdevice = rd;
                break;
            }
            //P70S
            if (name.startsWith("p70s")) {
                deviceType = DeviceType.p70s;
                bdevice = rd;
                break;
            }
            //H50系列
            if (name.startsWith("ds50") || name.startsWith("hs50")) {
                deviceType = DeviceType.hs50;
                bdevice = rd;
                break;
            }
            // DS51系列：
            if (name.startsWith("ds51") || name.startsWith("wb51")) {
                deviceType = DeviceType.ds51;
                bdevice = rd;
                break;
            }
            // TP60系列
            if (name.startsWith("tb60") || name.startsWith("tp60")) {
                deviceType = DeviceType.tp60;
                bdevice = rd;
                break;
            }
            // DS60系列
            if (name.startsWith("ds60") || name.startsWith("ml60")) {
                deviceType = DeviceType.ds60;
                bdevice = rd;
                break;
            }
            //CP50
            if (name.startsWith("cp50")) {
                deviceType = DeviceType.cp50;
                bdevice = rd;
                break;
            }
            //D50系列
            if (name.startsWith("d50")) {
                deviceType = DeviceType.d50;
                bdevice = rd;
                break;
            }
            // S1
            if (name.startsWith("s1")) {
                deviceType = DeviceType.s1;
                bdevice = rd;
                break;
            }
            // i70
            if (name.startsWith("i70")) {
                deviceType = DeviceType.i70;
                bdevice = rd;
                break;
            }
            // D70
            if (name.startsWith("d70")) {
                deviceType = DeviceType.d70;
                bdevice = rd;
                break;
            }
            // Fallback for any other name the printer API accepts: the device is returned, but
            // deviceType stays unknow.
            if (ixvodorPrinterOperateAPI.getInstance(null).isIxvodorPrinter(name)) {
                bdevice = rd;
                break;
            }
        }
        // connectType is still bluetooth unless the h50_old or w10 branch changed it. The name
        // comes from the kept device and is empty when none was kept.
        boundDevice.setConnectType(connectType);
        boundDevice.setDeviceType(deviceType);
        boundDevice.setDevice(bdevice);
        boundDevice.setDeviceName(bdevice == null ? "" : bdevice.getName());
        return boundDevice;
    }

    /**
     * @param device 被判断的打印机对象
     * @return 是否为支持的打印机
     * @Description 根据蓝牙设备名称判断是否为支持的打印机
     */
    @Deprecated
    public static boolean checkDeviceName(BluetoothDevice device) {
        // Null devices and devices with an empty name are rejected before the name-based check.
        if (device == null || TextUtils.isEmpty(device.getName())) {
            return false;
        }
        return checkDeviceName(device.getName());
    }

    /**
     * @param name 被判断的打印机名称
     * @return 是否为支持的打印机
     * @Description 根据名称判断是否为支持的打印机
     */
    @Deprecated
    public static boolean checkDeviceName(String name) {
        // Delegates entirely to the printer API's name check, with the name passed as given and
        // not lowercased.
        return ixvodorPrinterOperateAPI.getInstance(null).isIxvodorPrinter(name);
    }

    /**
     * @return WwBoundDevice
     * @Description 根据当前连接的wifi获取设备信息
     */
    public static WwBoundDevice getWwWifiDevice(Context context) {
        ConnectType connectType = ConnectType.unknow;
        DeviceType deviceType = DeviceType.unknow;
        WwBoundDevice bounddevice = new WwBoundDevice();
        try {
            // The result is filled with unknow types and an empty-string device up front, so every
            // early return and the catch path hand back a fully set object.
            bounddevice.setConnectType(connectType);
            bounddevice.setDeviceType(deviceType);
            bounddevice.setDevice("");
            // A null Context, Wi-Fi being off, or a missing fine-location permission each returns
            // that unknow result and only prints a reason to standard output. The permission case
            // also asks the user for it.
            if (context == null) {
                System.out.println("Context为null");
                return bounddevice;
            }
            if (!ixvodorPrinterNetWorkUtil.isEnableWIFIAdapter(context)) {
                System.out.println("WiFi未打开");
                return bounddevice;
            }
            if (!WwPermissionsUtils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                WwPermissionsUtils.popPermissionWindow(context, null, "android.permission.ACCESS_FINE_LOCATION");
                System.out.println("未获得定位权限");
                return bounddevice;
            }
            // The SSID is lowercased for matching, and a null SSID becomes an empty string that
            // still goes through the printer-name check.
            String name = (ixvodorPrinterNetWorkUtil.getWifiSSID(context) != null ? ixvodorPrinterNetWorkUtil.getWifiSSID(context).toLowerCase() : "");
            // Only SSIDs the printer API accepts go further; anything else returns the unknow
            // result.
            if (!ixvodorPrinterOperateAPI.getInstance(context).isIxvodorPrinter(name)) {
                return bounddevice;
            }
            connectType = ConnectType.wifi;
            //P1200 系列
            if (name.startsWith("p1200")) {
                deviceType = DeviceType.p1200;
            }
            //P20
            if (name.startsWith("p20")) {
                deviceType = DeviceType.p20;
            }
            //P30
            if (name.startsWith("p30")) {
                deviceType = DeviceType.p30;
            }
            //P31
            if (name.startsWith("p31")) {
                deviceType = DeviceType.p31;
            }
            //P50
            if (name.startsWith("p50")) {
                deviceType = DeviceType.p50;
            }
            //P51
            if (name.startsWith("p51")) {
                deviceType = DeviceType.p51;
            }
            //P70
            if (name.startsWith("p70") && !name.startsWith("p70s")) {
                deviceType = DeviceType.p70;
            }
            //P70S
            if (name.startsWith("p70s")) {
                deviceType = DeviceType.p70s;
            }
            // HS50系列
            if (name.startsWith("ds50") || name.startsWith("hs50")) {
                deviceType = DeviceType.hs50;
            }
            // DS51系列
            if (name.startsWith("ds51") || name.startsWith("wb51")) {
                deviceType = DeviceType.ds51;
            }
            // TP60系列
            if (name.startsWith("tb60") || name.startsWith("tp60")) {
                deviceType = DeviceType.tp60;
            }
            // DS60系列
            if (name.startsWith("ds60") || name.startsWith("ml60")) {
                deviceType = DeviceType.ds60;
            }
            // CP50
            if (name.startsWith("cp50")) {
                deviceType = DeviceType.cp50;
            }
            // D系列
            if (name.startsWith("d50")) {
                deviceType = DeviceType.d50;
            }
            if (name.startsWith("s1")) {
                deviceType = DeviceType.s1;
            }
            bounddevice.setDeviceType(deviceType);
            bounddevice.setConnectType(connectType);
            // Both device and name hold the uppercased SSID, for example "p70s_abc" becomes
            // "P70S_ABC". On this path the device field is a String, not a BluetoothDevice.
            bounddevice.setDevice(name.toUpperCase());
            bounddevice.setDeviceName(name.toUpperCase());
        } catch (Exception e) {
            // Any exception is printed and swallowed, and the result keeps whatever fields were
            // set before it was thrown.
            e.printStackTrace();
        }
        return bounddevice;
    }
}
