/*
 * Builds the SPP connect command, code 0xC3, as one flat payload. The fields are device type 1,
 * the connection type, the key bytes, a mode byte fixed at 0, the MAC bytes from the
 * colon-stripped address and then the device name bytes.
 */
package com.mividex.yunbox.cmd;

import com.mividex.yunbox.BytesUtil;

public class ConnectSPPCommand implements ICommand {
    public byte type;
    public byte[] key;
    public String deviceName;
    public String macAddress;

    public ConnectSPPCommand(byte type, byte[] key, String deviceName, String macAddress) {
        this.type = type;
        this.key = key;
        this.deviceName = deviceName;
        this.macAddress = macAddress;
    }

    @Override
    public byte getCommandCode() {
        return (byte) 0xC3;
    }

    @Override
    public byte[] buildPayload() {
        byte[] mac = BytesUtil.hexStringToBytes(macAddress.replace(":", ""));
        byte[] name = deviceName.getBytes();

        // Four bytes are reserved for the key, so only a four-byte key puts every later field at
        // the offset sized for it.
        byte[] data = new byte[
                1/*设备类型：0x01*/
                        + 1/*连接类型*/
                        + 4/*设备唯一ID*/
                        + 1/*连接模式*/
                        + mac.length/*设备MAC地址*/
                        + name.length/*设备名称*/
                ];
        data[0] = 1;
        int idx = 1;
        data[idx++] = type;
        System.arraycopy(key, 0, data, idx, key.length);
        idx += key.length;
        // The mode byte is always 0 here, unlike the BLE command, which takes it from the caller.
        data[idx++] = 0;
        System.arraycopy(mac, 0, data, idx, mac.length);
        idx += mac.length;
        System.arraycopy(name, 0, data, idx, name.length);
        idx += name.length;
        return data;
    }
}
