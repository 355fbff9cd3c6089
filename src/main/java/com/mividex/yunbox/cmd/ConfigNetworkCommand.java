/*
 * Builds the network-configuration command, code 0x96, as three tag-length-value fields: tag 0
 * holds the SSID bytes, tag 1 the password bytes and tag 2 optional static address settings. With
 * a null optionalParam the third field has length 0. Otherwise it carries the IP, netmask and
 * gateway at four bytes each, then DNS and DNS2 only when those strings are non-empty.
 * buildPayload sizes the array with the same rules it later uses to fill it, so the two parts must
 * change together.
 */
package com.mividex.yunbox.cmd;

import com.mividex.yunbox.NetworkOptionalParam;

public class ConfigNetworkCommand implements ICommand {
    public final String ssid;
    public final String password;
    public final NetworkOptionalParam optionalParam;

    public ConfigNetworkCommand(String ssid, String password, NetworkOptionalParam optionalParam) {
        this.ssid = ssid;
        this.password = password;
        this.optionalParam = optionalParam;
    }

    @Override
    public byte getCommandCode() {
        return (byte) 0x96;
    }

    @Override
    public byte[] buildPayload() {
        // getBytes uses the platform default charset, so the lengths count encoded bytes, not
        // characters.
        byte[] ssidBytes = ssid.getBytes();
        byte[] pwdBytes = password.getBytes();
        // Each field costs 2 header bytes. SSID "home" and password "12345678" with no
        // optionalParam give 2+4+2+8+2 = 18.
        int len = 2 + ssidBytes.length + 2 + pwdBytes.length+2;
        if (optionalParam != null) {
            len += 12;
            // An empty DNS string is skipped here as in the length byte below.
            if (optionalParam.getDns() != null && !optionalParam.getDns().isEmpty()) {
                len += 4;
            }
            if (optionalParam.getDns2() != null && !optionalParam.getDns2().isEmpty()) {
                len += 4;
            }
        }
        byte[] payload = new byte[len];
        int offset = 0;
        payload[offset++] = 0;
        // The length is cast to byte, so only its low 8 bits are written.
        payload[offset++] = (byte) ssidBytes.length;
        System.arraycopy(ssidBytes, 0, payload, offset, ssidBytes.length);
        offset += ssidBytes.length;
        payload[offset++] = 1;
        payload[offset++] = (byte) pwdBytes.length;
        System.arraycopy(pwdBytes, 0, payload, offset, pwdBytes.length);
        offset += pwdBytes.length;
        payload[offset++] = 2;
        if (optionalParam == null) {
            payload[offset++] = 0;
        } else {
            int netlen = 12;
            if (optionalParam.getDns() != null && !optionalParam.getDns().isEmpty()) {
                netlen += 4;
            }
            if (optionalParam.getDns2() != null && !optionalParam.getDns2().isEmpty()) {
                netlen += 4;
            }
            // With both DNS entries set, netlen is 12+4+4 = 20, and that value matches the bytes
            // that follow.
            payload[offset++] = (byte) netlen;
            System.arraycopy(ipToBytes(optionalParam.getIp()), 0, payload, offset, 4);
            offset += 4;
            System.arraycopy(ipToBytes(optionalParam.getNetMask()), 0, payload, offset, 4);
            offset += 4;
            System.arraycopy(ipToBytes(optionalParam.getGw()), 0, payload, offset, 4);
            offset += 4;
            if (optionalParam.getDns() != null && !optionalParam.getDns().isEmpty()) {
                System.arraycopy(ipToBytes(optionalParam.getDns()), 0, payload, offset, 4);
                offset += 4;
            }
            if (optionalParam.getDns2() != null && !optionalParam.getDns2().isEmpty()) {
                // No offset step follows because DNS2 is the last field.
                System.arraycopy(ipToBytes(optionalParam.getDns2()), 0, payload, offset, 4);
            }
        }
        return payload;
    }

    public final byte[] ipToBytes(String ip) {
        String[] parts = ip.split("\\.");

        return new byte[]{(byte) Integer.parseInt(parts[0]), (byte) Integer.parseInt(parts[1]),
                (byte) Integer.parseInt(parts[2]), (byte) Integer.parseInt(parts[3])};
    }
}
