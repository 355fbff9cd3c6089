/*
 * A stateless command with code 0xA5 and an empty payload.
 */
package com.mividex.yunbox.cmd;

public class ReadDeviceStatusCommand implements ICommand {
    @Override
    public byte getCommandCode() {
        return (byte) 0xA5;
    }

    @Override
    public byte[] buildPayload() {
        return new byte[0];
    }
}
