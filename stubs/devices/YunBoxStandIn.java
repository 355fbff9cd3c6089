// Stand-in of one YunBox Bluetooth box (a device) on Robolectric's Bluetooth shadows. It shows up in LE
// scans under its name and address, accepts a GATT connection with the box's service, reassembles each
// command from the written chunks and answers in frames of 20-byte notifications: an acknowledgement
// (op 3, the command's op number, status 0) for every command, a device list (op 5) holding one classic
// printer for ReadDeviceStatus (0xA5), and one BLE device report (op 1, sub-op 2) when a device scan
// (0xB4) starts. The Link shadow is registered in robolectric.properties.
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class YunBoxStandIn {
    private static final UUID SERVICE = UUID.fromString("3046FFC5-DAC4-457F-AFDA-F2AD97F48A43");
    private static final UUID NOTIFY = UUID.fromString("3046FFC6-DAC4-457F-AFDA-F2AD97F48A43");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, ByteArrayOutputStream> pending = new HashMap<>();
    /** Every command a box received, in hex. */
    public static final List<String> commands = new CopyOnWriteArrayList<>();

    public static BluetoothDevice attach(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(SERVICE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
        });
        commands.clear();
        pending.clear();
        // The scan result has a null scan record, unlike a real LE scan result, which holds the
        // advertising data; the app gets the name only through BluetoothDevice.getName.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return device;
    }

    @Implements(BluetoothGatt.class)
    public static class Link extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt gatt;

        @Override
        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (!super.writeCharacteristic(characteristic)) {
                return false;
            }
            ByteArrayOutputStream command = pending.computeIfAbsent(gatt.getDevice().getAddress(), a -> new ByteArrayOutputStream());
            command.write(characteristic.getValue(), 0, characteristic.getValue().length);
            byte[] bytes = command.toByteArray();
            if (bytes.length >= 2 && bytes.length >= (bytes[1] & 0xFF) + 4) {
                command.reset();
                commands.add(hex(bytes));
                System.out.println("yunbox <<< " + hex(bytes));
                // Answers are delivered on the main looper, whereas on a device
                // BluetoothGattCallback methods run on a binder thread unless connectGatt was
                // given a Handler.
                new Handler(Looper.getMainLooper()).post(() -> answer(bytes));
            }
            return true;
        }

        private void answer(byte[] command) {
            send(new byte[]{3, (byte) (command[0] & 0x0F), 0});
            if (command[0] == (byte) 0xA5) {
                byte[] list = new byte[3 + 45 + 2];
                list[0] = 5;
                list[2] = 1;
                byte[] printer = entry(new byte[]{0x00, 0x06, 0x06, (byte) 0x80}, "11:22:33:44:55:66", "Printer-SPP");
                System.arraycopy(printer, 0, list, 3, printer.length);
                send(list);
            } else if (command[0] == (byte) 0xB4 && command[3] == 1) {
                byte[] name = "BLE-Printer".getBytes(StandardCharsets.UTF_8);
                byte[] report = Arrays.copyOf(new byte[]{1, 2, -60, 0, 0, 0x05, 0x40, 0,
                        0x66, 0x55, 0x44, 0x33, 0x22, 0x11}, 14 + name.length);
                System.arraycopy(name, 0, report, 14, name.length);
                send(report);
            }
        }

        /** One entry of the device list: connected, class of device, address and a 32-byte name. */
        private static byte[] entry(byte[] cod, String address, String name) {
            byte[] entry = new byte[45];
            entry[1] = 1;
            System.arraycopy(cod, 0, entry, 2, 4);
            for (int i = 0; i < 6; i++) {
                entry[7 + i] = (byte) Integer.parseInt(address.substring(i * 3, i * 3 + 2), 16);
            }
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(text, 0, entry, 13, text.length);
            return entry;
        }

        /** Frames the payload (FF AA, length, its complement, payload, CRC) and notifies it in 20-byte parts. */
        private void send(byte[] payload) {
            int length = payload.length + 2;
            byte[] frame = new byte[payload.length + 8];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xAA;
            frame[2] = (byte) (length >> 8);
            frame[3] = (byte) length;
            frame[4] = (byte) ~frame[2];
            frame[5] = (byte) ~frame[3];
            System.arraycopy(payload, 0, frame, 6, payload.length);
            int crc = crc16(frame, 2, frame.length - 4);
            frame[frame.length - 2] = (byte) (crc >> 8);
            frame[frame.length - 1] = (byte) crc;
            BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
            for (int start = 0; start < frame.length; start += 20) {
                notify.setValue(Arrays.copyOfRange(frame, start, Math.min(frame.length, start + 20)));
                // Notifications reach the callback whether or not the app enabled them; on a
                // device they arrive only after setCharacteristicNotification and a write of the
                // 0x2902 descriptor.
                getGattCallback().onCharacteristicChanged(gatt, notify);
            }
        }

        /** CRC-16 with polynomial 0x1021 from 0 (XMODEM). */
        private static int crc16(byte[] data, int offset, int length) {
            int crc = 0;
            for (int i = offset; i < offset + length; i++) {
                crc ^= (data[i] & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
            }
            return crc & 0xFFFF;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x ", b));
        }
        return hex.toString().trim();
    }
}
