/*
 * Models one Bluetooth device reported by the box. The static parsers read fixed byte layouts:
 * parseBLE and parseSPP each decode one device whose fields start at index 2, and parseSPPList
 * decodes a block of classic entries followed by a block of BLE entries. Type 1 objects carry a
 * 4-byte class of device. Type 2 objects carry appearance bytes and an address type. isAvailable
 * checks the fields that match the type before a device is used.
 */
package com.mividex.yunbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BTDevice {
    private static final String TAG = "BTDevice";
    private String name;
    private String address;
    private int type;
    private boolean connected;
    private byte[] cod;
    private int rssi;
    /**
     * Stays 1 unless the appearance-info constructor sets it, so devices built through the cod
     * constructor always report 1.
     */
    private byte addrType = 1;
    private byte[] appearanceInfo;

    public BTDevice(String name, String address, int type, boolean connected, int rssi, byte addrType, byte[] appearanceInfo) {
        this.name = name;
        this.address = address;
        this.type = type;
        this.connected = connected;
        this.rssi = rssi;
        this.addrType = addrType;
        this.appearanceInfo = appearanceInfo;
    }

    public BTDevice(String name, String address, int type, boolean connected, byte[] cod, int rssi) {
        this.name = name;
        this.address = address;
        this.type = type;
        this.connected = connected;
        this.cod = cod;
        this.rssi = rssi;
    }

    /**
     * Needs at least six bytes. Each byte prints as two unsigned hex digits, so {0x12, 0xAB, 0x00,
     * ...} gives "12:AB:00:..." after upper-casing.
     */
    private static String address2str(byte[] address) {
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x", address[0], address[1], address[2], address[3], address[4], address[5]).toUpperCase();
    }

    /**
     * The 14-byte minimum covers two leading bytes, the RSSI, four appearance bytes, the address
     * type and the six-byte address. Anything after that is the name, which may be empty.
     */
    public static BTDevice parseBLE(byte[] data) {
        if (data == null || data.length < 14) {
            return null;
        }
        int pos = 2;
        byte rssi = data[pos++];

        byte[] appearanceInfo = Arrays.copyOfRange(data, pos, pos += 4);

        byte addrType = data[pos++];

        byte[] address = Arrays.copyOfRange(data, pos, pos += 6);

        byte[] nameBytes = Arrays.copyOfRange(data, pos, data.length);
        // Decoded with the platform default charset. trim also strips NUL characters at either
        // end, since they fall below U+0020.
        String name = new String(nameBytes).trim();
        return new BTDevice(name, address2str(address), 2, false, rssi, addrType, appearanceInfo);
    }

    /**
     * Uses the same 14-byte minimum as parseBLE. Bytes 3 to 6 hold the class of device, and byte 7
     * is passed over before the address.
     */
    public static BTDevice parseSPP(byte[] data) {
        if (data == null || data.length < 14) {
            return null;
        }
        byte rssi = data[2];

        byte[] cod = Arrays.copyOfRange(data, 3, 7);

        int pos = 7;
        pos++;

        byte[] address = Arrays.copyOfRange(data, pos, pos += 6);

        byte[] nameBytes = Arrays.copyOfRange(data, pos, data.length);
        String name = new String(nameBytes).trim();
        return new BTDevice(name, address2str(address), 1, false, cod, rssi);
    }

    /**
     * Reads a count at index 2 and then that many 45-byte classic entries. Then it reads one
     * skipped byte, a second count and that many 45-byte BLE entries. Truncated input returns the
     * devices decoded so far, and every entry gets an RSSI of 0.
     */
    public static List<BTDevice> parseSPPList(byte[] data) {
        int pos = 2;
        List<BTDevice> devices = new ArrayList<>();
        if (data == null || data.length < pos + 1) {
            return devices;
        }

        // The count is a signed byte, so a value of 0x80 or more reads as negative and no classic
        // entries are decoded.
        int sppDeviceCnt = data[pos++];
        for (int i = 0; i < sppDeviceCnt; ++i) {
            if (pos + 45 > data.length) {
                return devices;
            }
            // A classic entry holds one skipped byte and a connected flag where only 1 counts as
            // connected. Then come four cod bytes, one skipped byte, six address bytes and a
            // 32-byte name. 1+1+4+1+6+32 is the 45 checked above.
            pos++;
            int isConnected = data[pos++];

            byte[] cod = Arrays.copyOfRange(data, pos, pos += 4);
            pos++;

            byte[] address = Arrays.copyOfRange(data, pos, pos += 6);
            pos += 32;

            byte[] nameBytes = Arrays.copyOfRange(data, pos - 32, pos);
            String name = new String(nameBytes).trim();
            devices.add(new BTDevice(name, address2str(address), 1, isConnected == 1, cod, 0));
        }

        // one byte is skipped before the BLE device count
        if (pos + 2 > data.length) {
            return devices;
        }
        pos++;
        int bleDeviceCnt = data[pos++];
        for (int i = 0; i < bleDeviceCnt; ++i) {
            if (pos + 45 > data.length) {
                return devices;
            }
            // BLE entries are also 45 bytes, with the address type in the place of the classic
            // entry's second skipped byte.
            pos++;
            int isConnected = data[pos++];

            byte[] appearanceInfo = Arrays.copyOfRange(data, pos, pos += 4);

            byte addrType = data[pos++];

            byte[] address = Arrays.copyOfRange(data, pos, pos += 6);
            pos += 32;

            byte[] nameBytes = Arrays.copyOfRange(data, pos - 32, pos);
            String name = new String(nameBytes).trim();
            devices.add(new BTDevice(name, address2str(address), 2, isConnected == 1, 0, addrType, appearanceInfo));
        }

        return devices;
    }

    public byte getAddrType() {
        return this.addrType;
    }

    public String getAddress() {
        return this.address;
    }

    public byte[] getAppearanceInfo() {
        return this.appearanceInfo;
    }

    public byte[] getCod() {
        return this.cod;
    }

    public String getName() {
        return this.name;
    }

    public int getRssi() {
        return this.rssi;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Name and address must be non-empty, and the address must still yield bytes once its colons
     * are removed. Type 1 also needs a 4-byte cod. Type 2 needs 4 appearance bytes and an address
     * type of 0 or 1. Any other type passes on name and address alone.
     */
    public boolean isAvailable() {
        if (this.name != null && this.name.length() != 0 && this.address != null && this.address.length() != 0) {
            byte[] addr;
            try {
                addr = BytesUtil.hexStringToBytes(this.address.replace(":", ""));
            } catch (Exception e) {
                return false;
            }

            if (addr == null) {
                return false;
            } else if (this.type == 1 && (this.cod == null || this.cod.length != 4)) {
                LogUtil.i(TAG, "invalid deviceClass");
                return false;
            } else {
                if (this.type == 2) {
                    if (this.appearanceInfo == null || this.appearanceInfo.length != 4) {
                        LogUtil.i(TAG, "invalid appearanceInfo");
                        return false;
                    }

                    if (this.addrType != 0 && this.addrType != 1) {
                        LogUtil.i(TAG, "invalid addrType");
                        return false;
                    }
                }

                return true;
            }
        } else {
            LogUtil.i(TAG, "invalid name or address");
            return false;
        }
    }

    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public String toString() {
        return "BTDevice{name='" + this.name + '\'' + ", address='" + this.address + '\'' + ", type=" + this.type + ", connected=" + this.connected + ", cod=" + BytesUtil.bytesToHexString(this.cod) + ", rssi=" + this.rssi + ", addrType=" + this.addrType + ", appearanceInfo=" + BytesUtil.bytesToHexString(this.appearanceInfo) + '}';
    }
}
