/*
 * Frames outgoing commands, writes them to a box over BLE, and decodes the box's replies into
 * ResponseCallback calls. sendCommand builds an op, length, payload and CRC packet. It writes the
 * packet in 20-byte pieces through the BluetoothGatt that BlePipe stored for the box's address.
 * handleResponse checks an incoming frame's header, length and CRC, then dispatches on the first
 * payload byte.
 */
package com.mividex.yunbox;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.mividex.yunbox.cmd.ICommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CommandManager {
    public final BlePipe pipe;
    public final ResponseCallback callback;

    public final Map<String, ByteArrayOutputStream> outputStreams = new HashMap<>();
    /**
     * Every incoming frame, valid or not, goes to onRawResponse before any check.
     */
    public final void handleResponse(String address, byte[] response) {
        LogUtil.i("CommandManager", String.format("handle response: (%s)", BytesUtil.bytesToHexString(response)));
        if (null != callback) {
            callback.onRawResponse(address, response);
        }
        byte[] responseData;
        boolean isFrameValid = false;

        // A valid frame starts with FF AA, and bytes 2-3 are a big-endian length. Bytes 4-5 share
        // no set bits with bytes 2-3. The length counts the payload plus the two CRC bytes. For
        // example, a 12-byte frame with length 00 06 and bytes 4-5 FF F9 passes, giving a 4-byte
        // payload at indices 6 to 9 and its CRC at 10 and 11.
        if (response.length >= 8 && response[0] == (byte) 0xFF && response[1] == (byte) 0xAA
                && (response[2] & response[4]) == 0
                && (response[3] & response[5]) == 0) {
            int dataLen = ((response[2] & 0xFF) << 8) + (response[3] & 0xFF);
            if (response.length == dataLen + 6) {
                // the CRC covers the bytes between the FF AA header and the CRC itself
                isFrameValid = Arrays.equals(crc16(response, 2, response.length - 4),
                        Arrays.copyOfRange(response, response.length - 2, response.length));
            }
        }

        if (!isFrameValid) {
            responseData = new byte[0];
        } else {
            responseData = Arrays.copyOfRange(response, 6, response.length - 2);
        }

        // Invalid frames and frames without payload end here without further callbacks.
        if (responseData.length == 0) {
            return;
        }


        if (responseData[0] == (byte)0x01) {
            if (responseData.length < 2) {
                return;
            }
            // Sub-op 0x00 passes the bytes after op and sub-op as printer data, and 0x01 is
            // ignored. 0x02 hands the whole payload to parseBLE, which starts reading at index 2.
            switch (responseData[1]) {
                case 0x00:
                    LogUtil.i("YunBox", "printer response data");
                    if (null != callback) {
                        callback.onPrinterDataReceived(address, Arrays.copyOfRange(responseData, 2, responseData.length));
                    }
                    break;
                case 0x01:
                    break;
                case 0x02:
                    BTDevice bleDevice = BTDevice.parseBLE(responseData);
                    if (null != callback && null != bleDevice) {
                        callback.onBleDeviceReceived(address, bleDevice);
                    }
                    break;
                default:
                    LogUtil.e("YUNBOX", String.format("无效的SUBOP: %02x", responseData[1]));
                    break;
            }
        } else if (responseData[0] == 0x03) {
            if (responseData.length < 3) {
                return;
            }
            if (null != callback) {
                // Bytes 1 and 2 are passed as the op and status; any further bytes are ignored.
                callback.onStatusReceived(address, responseData[1], responseData[2]);
            }
        } else if (responseData[0] == 0x05) {
            // parseSPPList reads its count at index 2, so byte 1 is not used. The list may be
            // empty but is never null.
            List<BTDevice> sppDeviceList = BTDevice.parseSPPList(responseData);
            if (null != callback) {
                callback.onSppDeviceListReceived(address, sppDeviceList);
            }
        } else {
            LogUtil.e("YUNBOX", String.format("无效的OP: %02x", responseData[0]));
        }

    }

    /**
     * The outgoing packet is op, a single length byte, the payload and a CRC over those bytes,
     * with no FF AA header. A 3-byte payload gives a 7-byte packet.
     */
    public boolean sendCommand(YunBox yunBox, ICommand cmd) {
        byte op = cmd.getCommandCode();
        byte[] data = cmd.buildPayload();
        boolean writeSuccess = true;
        byte[] packet;

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(new byte[]{op, (byte) data.length});
            outputStream.write(data);
            outputStream.write(crc16(outputStream.toByteArray(), 0, outputStream.size()));
            packet = outputStream.toByteArray();
        } catch (IOException e) {
            packet = new byte[0];
        }
        String address = yunBox.getAddress();
        LogUtil.i("BlePipe", String.format("pipe send >>> %s", BytesUtil.bytesToHexString(packet)));
        // the packet is written in chunks of at most 20 bytes
        int end;
        // Each piece waits 30 ms before it is written. The loop stops at the first piece that
        // cannot be written, including when no BluetoothGatt is stored for the address, so
        // onCommandSent runs only if every piece was accepted. A 23-byte packet goes out as bytes
        // 0-19, then 20-22.
        for (int start = 0; start < packet.length; start = end) {
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
            }
            end = Math.min(20, packet.length - start) + start;
            byte[] chunk = Arrays.copyOfRange(packet, start, end);
            BluetoothGatt gatt = pipe.gattMap.get(address);
            boolean chunkWritten;
            if (gatt == null) {
                chunkWritten = false;
            } else {
                BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString("3046FFC5-DAC4-457F-AFDA-F2AD97F48A43"))
                        .getCharacteristic(UUID.fromString("3046FFC5-DAC4-457F-AFDA-F2AD97F48A43"));
                characteristic.setValue(chunk);
                chunkWritten = gatt.writeCharacteristic(characteristic);
            }
            if (!chunkWritten) {
                writeSuccess = false;
                break;
            }
        }
        if (writeSuccess) {
            callback.onCommandSent(yunBox.getAddress(), packet);
        }
        return writeSuccess;
    }

    public CommandManager(BlePipe pipe, ResponseCallback callback) {
        this.pipe = pipe;
        this.callback = callback;
    }

    /**
     * Starts from 0 and feeds each byte most significant bit first. It XORs in 0x1021 when the bit
     * shifted out of bit 15 is set, and again when the input bit is set. Bits above 15 of the int
     * are carried along but dropped when the two big-endian result bytes are taken.
     */
    public final byte[] crc16(byte[] data, int offset, int length) {
        int bitIndex, mask, crc = 0;
        while (length > 0) {
            mask = 0x80;
            for (bitIndex = 0; bitIndex < 8; mask >>= 1, bitIndex++) {
                boolean bit = ((crc & 0x8000) != 0);
                crc <<= 1;
                if (bit) {
                    crc ^= 0x1021;
                }

                if ((data[offset] & mask) != 0) {
                    crc ^= 0x1021;
                }
            }
            offset++;
            length--;
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    public interface ResponseCallback {
        void onStatusReceived(String address, byte op, byte status);

        void onBleDeviceReceived(String address, BTDevice bleDevice);

        void onSppDeviceListReceived(String address, List<BTDevice> sppDeviceList);

        void onRawResponse(String address, byte[] frame);

        void onCommandSent(String address, byte[] payload);

        void onPrinterDataReceived(String address, byte[] printerData);
    }
}
