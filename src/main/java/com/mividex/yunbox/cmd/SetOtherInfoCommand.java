package com.mividex.yunbox.cmd;

public class SetOtherInfoCommand implements ICommand {
    public final String btPortName;
    public final String usbPortName;

    public SetOtherInfoCommand(String btPortName, String usbPortName) {
        this.btPortName = btPortName;
        this.usbPortName = usbPortName;
    }

    @Override
    public byte getCommandCode() {
        return (byte) 0x87;
    }

    @Override
    public byte[] buildPayload() {
        // Null names count as length 0 and are sent as a tag with length 0.
        int btPortNameLen = btPortName == null ? 0 : btPortName.getBytes().length;
        int usbPortNameLen = usbPortName == null ? 0 : usbPortName.getBytes().length;

        // Four bytes go to two tag-and-length pairs. USB port "ab" and BT port "xyz" give
        // 3+2+4 = 9.
        byte[] payload = new byte[btPortNameLen+usbPortNameLen+1+1+1+1];

        int offset = 0;
        // The USB port name is written first under tag 0, then the BT port name under tag 1, the
        // opposite of the constructor order.
        payload[offset++] = 0;
        payload[offset++] = (byte) usbPortNameLen;
        if (usbPortNameLen>0){
            System.arraycopy(usbPortName.getBytes(),0,payload,offset,usbPortNameLen);
            offset+=usbPortNameLen;
        }
        payload[offset++] = 1;
        payload[offset++] = (byte) btPortNameLen;
        if (btPortNameLen>0){
            System.arraycopy(btPortName.getBytes(),0,payload,offset,btPortNameLen);
        }
        return payload;
    }
}
