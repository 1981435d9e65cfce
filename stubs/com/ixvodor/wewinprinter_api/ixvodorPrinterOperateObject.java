package com.ixvodor.wewinprinter_api;

import android.bluetooth.BluetoothDevice;
import android.net.wifi.WifiInfo;

/**
 * Stand-in for the printer vendor SDK's connection description (a device SDK): how the printer was reached.
 */
public class ixvodorPrinterOperateObject {
    public WifiInfo wifiInfo;
    public BluetoothDevice bluetoothDevice;
    public String deviceName;
}
