/*
 * Builds the disconnect command, code 0xD2, whose payload is the type byte followed by the MAC
 * address bytes.
 */
package com.mividex.yunbox.cmd;

import com.mividex.yunbox.BytesUtil;

public class DisconnectCommand implements ICommand {
    public final String macAddress;
    public final byte type;

    public DisconnectCommand(String macAddress, byte type) {
        this.macAddress = macAddress;
        this.type = type;
    }

    @Override
    public byte getCommandCode() {
        return (byte) 0xD2;
    }

    @Override
    public byte[] buildPayload() {
        byte[] mac;
        // A null or empty address gives a one-byte payload holding only the type. Otherwise the
        // colons are stripped and the decoded bytes follow the type.
        if (macAddress == null || macAddress.length() == 0){
            mac = new byte[0];
        }else {
            mac = BytesUtil.hexStringToBytes(macAddress.replace(":", ""));
        }
        byte[] data = new byte[1 + mac.length];
        data[0] = type;
        System.arraycopy(mac,0,data,1,mac.length);

        return data;
    }
}
