package com.mividex.yunbox.cmd;

public class ScanCommand implements ICommand {
    public boolean enabled = false;

    public ScanCommand(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public byte getCommandCode() {
        return (byte) 0xB4;
    }

    @Override
    public byte[] buildPayload() {
        byte[] data = new byte[2];
        data[0] = 0x00;
        // The flag is inverted on the wire: enabled sends 0 and disabled sends 1.
        data[1] = (byte) (enabled ? 0x00 : 0x01);
        return data;
    }
}
