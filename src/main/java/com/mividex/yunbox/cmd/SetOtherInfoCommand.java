package com.mividex.yunbox.cmd;

public class SetOtherInfoCommand implements ICommand {
    public final String modelName;
    public final String ownerName;

    public SetOtherInfoCommand(String modelName, String ownerName) {
        this.modelName = modelName;
        this.ownerName = ownerName;
    }

    @Override
    public byte getCommandCode() {
        return (byte) 0x87;
    }

    @Override
    public byte[] buildPayload() {
        // Null names count as length 0 and are sent as a tag with length 0.
        int modelNameLen = modelName == null ? 0 : modelName.getBytes().length;
        int ownerNameLen = ownerName == null ? 0 : ownerName.getBytes().length;

        // Four bytes go to two tag-and-length pairs. Owner "ab" and model "xyz" give 3+2+4 = 9.
        byte[] payload = new byte[modelNameLen+ownerNameLen+1+1+1+1];

        int offset = 0;
        // Owner is written first under tag 0, then model under tag 1, the opposite of the
        // constructor order.
        payload[offset++] = 0;
        payload[offset++] = (byte) ownerNameLen;
        if (ownerNameLen>0){
            System.arraycopy(ownerName.getBytes(),0,payload,offset,ownerNameLen);
            offset+=ownerNameLen;
        }
        payload[offset++] = 1;
        payload[offset++] = (byte) modelNameLen;
        if (modelNameLen>0){
            System.arraycopy(modelName.getBytes(),0,payload,offset,modelNameLen);
        }
        return payload;
    }
}
