/*
 * Tests the YunBox protocol code on plain JUnit: CommandManager's CRC and frame handling,
 * BTDevice's parsers and checks, and each command class's payload. Response frames are FF AA, a
 * two-byte length covering payload and CRC, that length's complement, the payload and a CRC-16
 * sent high byte first. Every frame reaches onRawResponse first, and only a valid one is decoded
 * further.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mividex.yunbox.BTDevice;
import com.mividex.yunbox.BytesUtil;
import com.mividex.yunbox.CommandManager;
import com.mividex.yunbox.NetworkOptionalParam;
import com.mividex.yunbox.cmd.ConfigNetworkCommand;
import com.mividex.yunbox.cmd.ConnectBleCommand;
import com.mividex.yunbox.cmd.ConnectSPPCommand;
import com.mividex.yunbox.cmd.DisconnectCommand;
import com.mividex.yunbox.cmd.DispatchDelayCommand;
import com.mividex.yunbox.cmd.ICommand;
import com.mividex.yunbox.cmd.ScanCommand;
import com.mividex.yunbox.cmd.SetOtherInfoCommand;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YunBoxProtocolTest {
    /**
     * A report in parseBLE's layout: after 01 02 come the RSSI (c4, read as -60), appearance
     * 00000540, address type 00, the six address bytes in written order and the name.
     */
    private static final byte[] BLE_REPORT = BytesUtil.hexStringToBytes("0102c40000054000665544332211424c452d5072696e746572");
    private final List<String> events = new ArrayList<>();
    /**
     * Built with null as its first argument; only crc16 and handleResponse are used. Each callback
     * appends a short string, so a test sees which callbacks ran and in what order; onCommandSent
     * records nothing.
     */
    private final CommandManager manager = new CommandManager(null, new CommandManager.ResponseCallback() {
        @Override
        public void onStatusReceived(String address, byte op, byte status) {
            events.add("status " + op + " " + status);
        }

        @Override
        public void onBleDeviceReceived(String address, BTDevice bleDevice) {
            events.add("ble " + bleDevice.getName());
        }

        @Override
        public void onSppDeviceListReceived(String address, List<BTDevice> sppDeviceList) {
            events.add("list " + sppDeviceList.size());
        }

        @Override
        public void onRawResponse(String address, byte[] frame) {
            events.add("raw");
        }

        @Override
        public void onCommandSent(String address, byte[] payload) {
        }

        @Override
        public void onPrinterDataReceived(String address, byte[] printerData) {
            events.add("printer " + BytesUtil.bytesToHexString(printerData));
        }
    });

    /**
     * Command code and payload in hex, joined by a colon, the form every expected string below
     * uses.
     */
    private static String hex(ICommand command) {
        return BytesUtil.byteToHexString(command.getCommandCode()) + ":" + BytesUtil.bytesToHexString(command.buildPayload());
    }

    /** One 45-byte entry of a device list. */
    private static String entry(String codOrAppearance, String addrType, String address, String name) {
        // 00 01, four bytes of class or appearance, an address type byte, six address bytes and
        // the name, zero-padded to 90 hex digits (45 bytes); the loop only pads, so a longer name
        // gives a longer entry.
        StringBuilder entry = new StringBuilder("0001" + codOrAppearance + addrType + address + BytesUtil.bytesToHexString(name.getBytes()));
        while (entry.length() < 90) {
            entry.append("00");
        }
        return entry.toString();
    }

    @Test
    public void crc16IsXmodem() {
        // 0x31C3 is the standard CRC-16/XMODEM check value for "123456789", returned high byte
        // first.
        assertArrayEquals(new byte[]{0x31, (byte) 0xC3}, manager.crc16("123456789".getBytes(), 0, 9));
    }

    @Test
    public void handleResponseDecodesValidFramesAndPassesShortOrInvalidOnesOnlyRaw() {
        // Length 0005 counts the 3-byte payload plus 2 CRC bytes, and fffa is its complement; 03
        // 08 00 is reported as status 0 for op 8. The last three frames fail on a 1-byte length, a
        // wrong complement and a length of 6 with only 5 bytes left, so each gives raw alone.
        manager.handleResponse("box", BytesUtil.hexStringToBytes("ffaa0005fffa0308003eb1"));
        manager.handleResponse("box", BytesUtil.hexStringToBytes("ffaa0006fff901004142427f"));
        manager.handleResponse("box", BytesUtil.hexStringToBytes("ffaa001bffe4" + BytesUtil.bytesToHexString(BLE_REPORT) + "c66b"));
        manager.handleResponse("box", BytesUtil.hexStringToBytes("ffaa0001fffe00"));
        manager.handleResponse("box", BytesUtil.hexStringToBytes("ffaa0005ffff0308003eb1"));
        manager.handleResponse("box", BytesUtil.hexStringToBytes("ffaa0006fff90308003eb1"));
        assertEquals(Arrays.asList("raw", "status 8 0", "raw", "printer 4142", "raw", "ble BLE-Printer", "raw", "raw", "raw"), events);
    }

    @Test
    public void parseBleAndParseSppReadTheirLayouts() {
        BTDevice ble = BTDevice.parseBLE(BLE_REPORT);
        assertEquals("BLE-Printer 66:55:44:33:22:11 2 -60 0 00000540", ble.getName() + " " + ble.getAddress() + " " + ble.getType()
                + " " + ble.getRssi() + " " + ble.getAddrType() + " " + BytesUtil.bytesToHexString(ble.getAppearanceInfo()));
        // Cut to 13 bytes, the address is incomplete and parseBLE gives null.
        assertNull(BTDevice.parseBLE(Arrays.copyOf(BLE_REPORT, 13)));
        // In the SPP layout, class of device 00060680 follows the RSSI, and the address starts at
        // byte 8.
        BTDevice spp = BTDevice.parseSPP(BytesUtil.hexStringToBytes("0102c400060680ff112233445566502d31"));
        assertEquals("P-1 11:22:33:44:55:66 1 -60 00060680", spp.getName() + " " + spp.getAddress() + " " + spp.getType()
                + " " + spp.getRssi() + " " + BytesUtil.bytesToHexString(spp.getCod()));
    }

    @Test
    public void parseSppListReadsClassicThenBleEntriesAndStopsAtATruncatedOne() {
        String classic = entry("00060680", "00", "112233445566", "Printer");
        String ble = entry("00000540", "00", "665544332211", "Scale");
        // After op 05 comes a two-byte count of classic entries and those entries, then a count of
        // BLE entries and theirs; the classic one reads as connected with type 1, the BLE one as
        // type 2.
        List<BTDevice> devices = BTDevice.parseSPPList(BytesUtil.hexStringToBytes("050001" + classic + "0001" + ble));
        assertEquals("Printer 1 true 00060680 Scale 2 0 00000540", devices.get(0).getName() + " " + devices.get(0).getType() + " "
                + devices.get(0).isConnected() + " " + BytesUtil.bytesToHexString(devices.get(0).getCod()) + " " + devices.get(1).getName()
                + " " + devices.get(1).getType() + " " + devices.get(1).getAddrType() + " " + BytesUtil.bytesToHexString(devices.get(1).getAppearanceInfo()));
        // The count says 2, but the second entry has only 40 of its 45 bytes, so parsing stops
        // after the first.
        assertEquals(1, BTDevice.parseSPPList(BytesUtil.hexStringToBytes("050002" + classic + classic.substring(0, 80))).size());
    }

    @Test
    public void isAvailableChecksTheFieldsOfTheType() {
        byte[] four = {0, 0, 5, 0x40};
        // Type 1 needs a 4-byte array; for type 2 the byte argument 0 passes, 2 fails, and 1 fails
        // with a 2-byte array; an empty name or the address ":::::" fails for either type.
        assertTrue(new BTDevice("P", "11:22:33:44:55:66", 1, false, four, 0).isAvailable());
        assertFalse(new BTDevice("P", "11:22:33:44:55:66", 1, false, new byte[3], 0).isAvailable());
        assertTrue(new BTDevice("P", "11:22:33:44:55:66", 2, false, 0, (byte) 0, four).isAvailable());
        assertFalse(new BTDevice("P", "11:22:33:44:55:66", 2, false, 0, (byte) 2, four).isAvailable());
        assertFalse(new BTDevice("P", "11:22:33:44:55:66", 2, false, 0, (byte) 1, new byte[2]).isAvailable());
        assertFalse(new BTDevice("", "11:22:33:44:55:66", 1, false, four, 0).isAvailable());
        assertFalse(new BTDevice("P", ":::::", 1, false, four, 0).isAvailable());
    }

    @Test
    public void commandsBuildTheirPayloads() {
        // Each field is a tag, a length and the bytes: tag 00 holds the first string and 01 the
        // second. Tag 02 holds the optional parameter, which is empty when it is null and
        // otherwise four IPv4 addresses in 16 bytes, the fifth value not being sent.
        assertEquals("96:00026162010431323334" + "0200", hex(new ConfigNetworkCommand("ab", "1234", null)));
        assertEquals("96:000161010132" + "0210" + "0a000002" + "ff000000" + "0a000001" + "08080808",
                hex(new ConfigNetworkCommand("a", "2", new NetworkOptionalParam("10.0.0.2", "255.0.0.0", "10.0.0.1", "8.8.8.8", null))));
        // Here the second string goes under tag 00 and the first under tag 01.
        assertEquals("87:00026162" + "010378797a", hex(new SetOtherInfoCommand("xyz", "ab")));
        // Four big-endian 4-byte integers; 260 is 0x104.
        assertEquals("69:00000001000000020000000300000104", hex(new DispatchDelayCommand(1, 2, 3, 260)));
        assertEquals("d2:01", hex(new DisconnectCommand(null, (byte) 1)));
        assertEquals("b4:0000 b4:0001", hex(new ScanCommand(true)) + " " + hex(new ScanCommand(false)));
        // names are sent whole in their encoded bytes, Chinese ones included
        assertEquals("c3:0100" + "00060680" + "00" + "112233445566" + "e68993e58db0e69cba",
                hex(new ConnectSPPCommand((byte) 0, new byte[]{0, 6, 6, (byte) 0x80}, "打印机", "11:22:33:44:55:66")));
        // Like the classic connect above, this uses code c3, then 02 for BLE, a byte, the
        // four-byte appearance, another byte, the address bytes in written order and the name.
        assertEquals("c3:0200" + "00000540" + "00" + "665544332211" + "e7a7a4",
                hex(new ConnectBleCommand((byte) 0, "秤", "66:55:44:33:22:11", (byte) 0, new byte[]{0, 0, 5, 0x40})));
    }
}
