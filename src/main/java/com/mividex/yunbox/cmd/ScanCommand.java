/*
 * Builds the scan command, code 0xB4, with a two-byte payload: a fixed leading 0, then a flag
 * chosen by the stop field.
 */
package com.mividex.yunbox.cmd;

public class ScanCommand implements ICommand {
    public boolean stop = false;

    public ScanCommand(boolean stop) {
        this.stop = stop;
    }

    @Override
    public byte getCommandCode() {
        return (byte) 0xB4;
    }

    @Override
    public byte[] buildPayload() {
        byte[] data = new byte[2];
        data[0] = 0x00;
        // A stop sends 0 and a start sends 1.
        data[1] = (byte) (stop ? 0x00 : 0x01);
        return data;
    }
}
