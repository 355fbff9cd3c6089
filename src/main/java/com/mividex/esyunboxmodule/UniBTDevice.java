/*
 * Flattens a library BTDevice into plain fields for JSON, with byte arrays turned into hex
 * strings. The getters let fastjson serialize it when the module passes it to JS callbacks.
 */
package com.mividex.esyunboxmodule;

import com.mividex.yunbox.BTDevice;
import com.mividex.yunbox.BytesUtil;

import java.util.ArrayList;
import java.util.List;

public class UniBTDevice {
    private String name;
    private String address;
    private int type;
    private boolean connected;

    // 设备类别（十六进制字符串），用于经典蓝牙。
    private String cod;
    // 信号强度。
    private int rssi;
    // BLE地址类型，用于低功耗蓝牙。
    private byte addrType = 0x01;
    // 外观信息（十六进制字符串）
    private String appearanceInfo;

    /**
     * Copies every scalar field directly. cod and appearanceInfo stay null when the source arrays
     * are null, so JS sees them as absent rather than empty.
     */
    public static UniBTDevice convert(BTDevice btDevice) {
        UniBTDevice device = new UniBTDevice();
        device.name = btDevice.getName();
        device.address = btDevice.getAddress();
        device.type = btDevice.getType();
        device.addrType = btDevice.getAddrType();
        device.rssi = btDevice.getRssi();
        device.connected = btDevice.isConnected();

        if (btDevice.getAppearanceInfo() != null) {
            device.appearanceInfo = BytesUtil.bytesToHexString(btDevice.getAppearanceInfo());
        }
        if (btDevice.getCod() != null) {
            device.cod = BytesUtil.bytesToHexString(btDevice.getCod());
        }

        return device;
    }

    /**
     * A null input returns null rather than an empty list, so onDeviceStatus can send "devices" as
     * null. Order is kept one to one.
     */
    public static List<UniBTDevice> convertList(List<BTDevice> btDeviceList) {
        if (btDeviceList == null) {
            return null;
        }

        List<UniBTDevice> deviceList = new ArrayList<>();
        for (BTDevice btDevice : btDeviceList) {
            deviceList.add(UniBTDevice.convert(btDevice));
        }
        return deviceList;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getType() {
        return type;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getCod() {
        return cod;
    }

    public int getRssi() {
        return rssi;
    }

    public byte getAddrType() {
        return addrType;
    }

    public String getAppearanceInfo() {
        return appearanceInfo;
    }
}
