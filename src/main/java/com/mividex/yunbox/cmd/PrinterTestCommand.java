/*
 * A stateless command with code 0x78 and an empty payload.
 */
package com.mividex.yunbox.cmd;

public class PrinterTestCommand implements ICommand {
    @Override
    public byte getCommandCode() {
        return (byte) 0x78;
    }

    @Override
    public byte[] buildPayload() {
        return new byte[0];
    }
}
