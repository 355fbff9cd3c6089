/*
 * Builds a command with code 0xC3, the same code the BLE and SPP connect commands use, and a
 * one-byte payload of 0.
 */
package com.mividex.yunbox.cmd;

/**
 * 断开所有连接
 */

public class ClearConnectCommand implements ICommand {
    @Override
    public byte getCommandCode() {
        return (byte) 0xC3;
    }

    @Override
    public byte[] buildPayload() {
        return new byte[]{0};
    }
}
