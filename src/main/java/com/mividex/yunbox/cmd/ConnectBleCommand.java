/*
 * Builds the BLE connect command, code 0xC3, as one flat payload with no length headers. The
 * fields are device type 2, the connection type, the token bytes, the caller's mode byte, the MAC
 * bytes and then the device name bytes.
 */
package com.mividex.yunbox.cmd;

import com.mividex.yunbox.BytesUtil;

/**
 * 连接BLE设备
 */

public class ConnectBleCommand implements ICommand {
    public final byte type;
    public final String deviceName;
    public final String macAddress;
    public final byte mode;
    public final byte[] token;

    public ConnectBleCommand(byte type, String deviceName, String macAddress, byte mode, byte[] token) {
        this.type = type;
        this.deviceName = deviceName;
        this.macAddress = macAddress;
        this.mode = mode;
        this.token = token;
    }

    @Override
    public byte getCommandCode() {
        return (byte) 0xC3;
    }

    @Override
    public byte[] buildPayload() {
        // Colons are removed before the hex decoding, so "AA:BB" and "AABB" give the same bytes.
        byte[] mac = BytesUtil.hexStringToBytes(macAddress.replace(":", ""));
        // getBytes uses the platform default charset, so name.length counts encoded bytes.
        byte[] name = deviceName.getBytes();
        // Sized for a 4-byte token and the device name's encoded bytes. A token of another length
        // breaks the copy.
        byte[] data = new byte[
                1/*设备类型：0x02*/
                        + 1/*连接类型*/
                        + 4/*设备唯一ID*/
                        + 1/*连接模式*/
                        + mac.length/*设备MAC地址*/
                        + name.length/*设备名称*/
                ];
        // The device type is fixed at 2, where the SPP command writes 1.
        data[0] = 2;
        int idx = 1;
        data[idx++] = type;
        System.arraycopy(token, 0, data, idx, token.length);
        idx += token.length;
        data[idx++] = mode;
        System.arraycopy(mac, 0, data, idx, mac.length);
        idx += mac.length;
        System.arraycopy(name, 0, data, idx, name.length);
        idx += name.length;
        return data;
    }
}
