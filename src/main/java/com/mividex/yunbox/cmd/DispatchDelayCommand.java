package com.mividex.yunbox.cmd;

import com.mividex.yunbox.BytesUtil;

/**
 * Sets the box's dispatch delays: SPP sub-packet, SPP 1K, BLE sub-packet and BLE 1K, each as 4 bytes.
 */
public class DispatchDelayCommand implements ICommand {
    /**
     * Fixed order: SPP sub-packet, SPP 1K, BLE sub-packet, BLE 1K.
     */
    public final int[] delays;

    public DispatchDelayCommand(int sppSubPacketDelayTime, int spp1KPacketDelayTime, int bleSubPacketDelayTime, int ble1KPacketDelayTime) {
        this.delays = new int[]{sppSubPacketDelayTime, spp1KPacketDelayTime, bleSubPacketDelayTime, ble1KPacketDelayTime};
    }

    @Override
    public byte getCommandCode() {
        return (byte) 0x69;
    }

    @Override
    public byte[] buildPayload() {
        // 4 bytes per delay at offsets 0, 4, 8 and 12, 16 bytes in all, each in the byte order of
        // BytesUtil.intToByteArray.
        byte[] payload = new byte[delays.length * 4];
        for (int i = 0; i < delays.length; i++) {
            System.arraycopy(BytesUtil.intToByteArray(delays[i]), 0, payload, i * 4, 4);
        }
        return payload;
    }
}
