/*
 * Tests EsYunBoxModule through PluginHost against a box attached by YunBoxStandIn, checking the
 * JSON answers the host records, the commands the box received as spaced hex, and Robolectric's
 * Bluetooth shadows. Before each test the static manager, callback map and box map are reset, the
 * host is started and one box is attached. Most tests first run connectBox, which asks for
 * permissions, registers a callback, scans, connects and sets both listeners, then clears the
 * recorded commands so later checks see only their own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.mividex.esyunboxmodule.EsYunBoxInvoker;
import com.mividex.esyunboxmodule.EsYunBoxModule;
import com.mividex.yunbox.BlePipe;
import com.mividex.yunbox.BytesUtil;
import com.mividex.yunbox.YunBoxManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EsYunBoxModuleTest {
    /**
     * Address of the box attached before each test; UNKNOWN is never attached and is used for the
     * refused cases.
     */
    private static final String BOX = "AA:BB:CC:DD:EE:01";
    private static final String UNKNOWN = "00:11:22:33:44:55";
    private final PluginHost host = new PluginHost();

    @Before
    public void startHostWithOneBox() {
        // Static state outlives a test in the same JVM; without this reset, callbacks and boxes of
        // an earlier test would still answer.
        ReflectionHelpers.setStaticField(YunBoxManager.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(EsYunBoxModule.class, "yunBoxCallbackMap").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(EsYunBoxInvoker.class, "yunBoxMap").clear();
        host.start();
        YunBoxStandIn.attach("YunBox-01", BOX);
    }

    private Object call(String method, Object... args) throws Exception {
        // The args go in order into the JSONArray that PluginHost.call matches against the
        // method's non-callback parameters.
        return host.call("EsYunBoxModule", method, new JSONArray(Arrays.asList(args)));
    }

    /** The JSON of every answer that carries the given event. */
    private List<String> events(String event) {
        // Answers read "Module.method -> {...}"; the filter keeps those carrying the event, and
        // the cut keeps the JSON from its first brace.
        return host.answers.stream().filter(a -> a.contains("\"event\":\"" + event + "\"")).map(a -> a.substring(a.indexOf("{")))
                .collect(Collectors.toList());
    }

    private void connectBox() throws Exception {
        call("requestPermission");
        call("addYunBoxCallback");
        call("scanYunBox", Collections.emptyList());
        call("connect", BOX);
        call("setYunBoxTransmitListener", BOX);
        call("setYunBoxResultListener", BOX);
        // Commands sent while connecting are dropped, so a test's asserts see only what it sent.
        YunBoxStandIn.commands.clear();
    }

    @Test
    public void requestPermissionAnswersAfterTheUsersAnswerThenAtOnce() throws Exception {
        // The first call raises a request for three permissions, which the host grants and hands
        // back to the module.
        call("requestPermission");
        ShadowActivity.PermissionsRequest asked = shadowOf(host.page).getLastRequestedPermission();
        assertEquals(Arrays.asList("android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT"), Arrays.asList(asked.requestedPermissions));
        // With the permissions now granted no new request is made (the same object is still the
        // last), and the module answers at once, so both answers match.
        call("requestPermission");
        assertSame(asked, shadowOf(host.page).getLastRequestedPermission());
        assertEquals(Collections.nCopies(2, "EsYunBoxModule.requestPermission -> {\"grantResult\":0,\"notGranted\":[]}"), host.answers);
    }

    @Test
    public void scansReportTheBoxByNamePrefixUntilTheCallbackIsRemoved() throws Exception {
        int id = (Integer) call("addYunBoxCallback");
        // The prefix "Other" does not match the box's name, so no onScanFound; the stop leaves no
        // LE scan callback.
        call("scanYunBox", Collections.singletonList("Other"));
        call("stopScanYunBox");
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(0, events("onScanFound").size());
        // A timed scan with no prefixes reports the box once; after idle(1000) the 1000 ms limit
        // has passed and the scan has stopped.
        call("scanYunBoxLimitTime", 1000, Collections.emptyList());
        assertEquals(1, events("onScanFound").size());
        host.idle(1000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // An unknown id is ignored; once the real id is removed, a matching scan adds no event and
        // the count stays 1.
        call("removeYunBoxCallback", 12345);
        call("removeYunBoxCallback", id);
        call("scanYunBox", Collections.singletonList("YunBox"));
        assertEquals(1, events("onScanFound").size());
    }

    @Test
    public void connectAndDisconnectReportTheConnectionState() throws Exception {
        connectBox();
        // An address never attached returns false and reports no state, so the events are only
        // true from connectBox and false from disconnect.
        assertEquals(false, call("connect", UNKNOWN));
        call("disconnect", BOX);
        assertEquals(Arrays.asList(true, false), events("onConnectionStateChange").stream()
                .map(e -> JSON.parseObject(e).getBoolean("state")).collect(Collectors.toList()));
    }

    @Test
    public void testPrinterSendsWhileConnectedAndTheTransmitListenerSeesEachFrame() throws Exception {
        call("addYunBoxCallback");
        call("scanYunBox", Collections.emptyList());
        // With the box only scanned and not connected, testPrinter returns false.
        assertEquals(false, call("testPrinter", BOX));
        connectBox();
        assertEquals(true, call("testPrinter", BOX));
        assertEquals(false, call("testPrinter", UNKNOWN));
        // The last two answers are the frame sent and the frame the box answered with, in that
        // order.
        assertEquals(Arrays.asList("{\"data\":\"780081f0\",\"event\":\"onSend\"}", "{\"data\":\"ffaa0005fffa0308003eb1\",\"event\":\"onReceive\"}"),
                host.answers.subList(host.answers.size() - 2, host.answers.size()).stream().map(a -> a.substring(a.indexOf("{"))).collect(Collectors.toList()));
    }

    @Test
    public void configureSendsPortNamesAndDelaysAndRefusesAnUnknownKey() throws Exception {
        connectBox();
        // An unknown key refuses the whole call before anything is sent, so no command is
        // recorded.
        assertEquals(false, call("configure", BOX, JSON.parseObject("{\"NO_SUCH_KEY\":1}")));
        assertTrue(YunBoxStandIn.commands.isEmpty());
        // The three keys lead to two onConfigureResult answers, configId 2 and configId 3.
        assertEquals(true, call("configure", BOX, JSON.parseObject("{\"BT_PORT_NAME\":\"B\",\"USB_PORT_NAME\":\"U\",\"BLE_1K_PACKET_DELAY_TIME\":7}")));
        assertEquals(Arrays.asList("{\"code\":0,\"configId\":2,\"event\":\"onConfigureResult\"}",
                "{\"code\":0,\"configId\":3,\"event\":\"onConfigureResult\"}"), events("onConfigureResult"));
    }

    @Test
    public void configureNetworkNeedsTheNetMaskWithAnIp() throws Exception {
        connectBox();
        // An ip without netMask is refused before anything is sent.
        assertEquals(false, call("configureNetwork", BOX, "shop", "pw", JSON.parseObject("{\"ip\":\"10.0.0.2\"}")));
        assertTrue(YunBoxStandIn.commands.isEmpty());
        assertEquals(true, call("configureNetwork", BOX, "shop", "pw",
                JSON.parseObject("{\"ip\":\"10.0.0.2\",\"netMask\":\"255.0.0.0\",\"gw\":\"10.0.0.1\"}")));
        assertEquals(Collections.singletonList("{\"code\":0,\"configId\":1,\"event\":\"onConfigureResult\"}"), events("onConfigureResult"));
        // the whole 28-byte packet reached the box in a 20-byte and an 8-byte write
        assertEquals(28, YunBoxStandIn.commands.get(0).split(" ").length);
        // pipe is private in the manager and read by reflection; gattMap holds the GATT connection
        // per box address, whose shadow keeps the last write.
        BlePipe pipe = ReflectionHelpers.getField(YunBoxManager.getInstance(host.page), "pipe");
        assertEquals(8, shadowOf(pipe.gattMap.get(BOX)).getLatestWrittenBytes().length);
    }

    @Test
    public void readDeviceStatusListsTheBoxsDevicesAndClearPairedDeviceGivesTheAckStatus() throws Exception {
        connectBox();
        // readDeviceStatus reports one connected classic device; the answer to clearPairedDevice
        // also arrives as onDeviceStatus, with an empty list.
        call("readDeviceStatus", BOX);
        call("clearPairedDevice", BOX);
        assertEquals(Arrays.asList("{\"code\":0,\"devices\":[{\"addrType\":1,\"address\":\"11:22:33:44:55:66\",\"cod\":\"00060680\","
                + "\"connected\":true,\"name\":\"Printer-SPP\",\"rssi\":0,\"type\":1}],\"event\":\"onDeviceStatus\"}",
                "{\"code\":0,\"devices\":[],\"event\":\"onDeviceStatus\"}"), events("onDeviceStatus"));
    }

    @Test
    public void scanDeviceReportsTheBoxsBleDeviceAndStopsAfterTheGivenTime() throws Exception {
        connectBox();
        // scanDevice also starts classic discovery on the phone's adapter, and the box's BLE
        // device comes back as one onDeviceFound.
        assertEquals(true, call("scanDevice", BOX, 300));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(Collections.singletonList("{\"device\":{\"addrType\":0,\"address\":\"66:55:44:33:22:11\",\"appearanceInfo\":\"00000540\","
                + "\"connected\":false,\"name\":\"BLE-Printer\",\"rssi\":-60,\"type\":2},\"event\":\"onDeviceFound\"}"), events("onDeviceFound"));
        // After 600 ms, past the 300 ms limit, discovery has stopped and the box received exactly
        // two commands.
        host.idle(600);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(Arrays.asList("b4 02 00 01 45 61", "b4 02 00 00 55 40"), YunBoxStandIn.commands);
    }

    @Test
    public void noTimerOfAStoppedTimedScanEndsALaterScan() throws Exception {
        connectBox();
        // Each stop must cancel the timer of the timed scan before it; a stopped 300 ms timer that
        // still fired during idle(400) would end the LE scan or discovery started afterwards.
        call("stopScanYunBox");
        call("scanYunBoxLimitTime", 300, Collections.emptyList());
        call("stopScanYunBox");
        call("scanYunBox", Collections.emptyList());
        call("scanDevice", BOX, 300);
        call("stopScanDevice", BOX);
        // With 0 there is no limit, so after idle(400) the LE scan and discovery are still
        // running, and the third command equals the first scanDevice's.
        call("scanDevice", BOX, 0);
        host.idle(400);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(Arrays.asList("b4 02 00 01 45 61", "b4 02 00 00 55 40", "b4 02 00 01 45 61"), YunBoxStandIn.commands);
    }

    @Test
    public void aClassicPrinterFoundByScanDeviceIsReportedOnceAfterDiscoveryEndedOnItsOwn() throws Exception {
        connectBox();
        call("scanDevice", BOX, 0);
        // Discovery is ended from outside, then scanning is stopped and started again before the
        // printer is found.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        call("stopScanDevice", BOX);
        call("scanDevice", BOX, 0);
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:77");
        shadowOf(printer).setName("Printer-SPP");
        shadowOf(printer).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(printer).setBluetoothClass(new BluetoothClass(0x060680));
        // The ACTION_FOUND broadcast stands for the phone finding a classic printer with RSSI -70.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, printer).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -70));
        host.idle(0);
        // Reported exactly once, with class 0x060680 shown as cod "00060680"; the type filter
        // leaves out the box's BLE device from scanDevice.
        assertEquals(Collections.singletonList("{\"device\":{\"addrType\":1,\"address\":\"11:22:33:44:55:77\",\"cod\":\"00060680\",\"connected\":false,"
                + "\"name\":\"Printer-SPP\",\"rssi\":-70,\"type\":1},\"event\":\"onDeviceFound\"}"),
                events("onDeviceFound").stream().filter(e -> e.contains("\"type\":1")).collect(Collectors.toList()));
    }

    @Test
    public void connectDeviceAndDisconnectDeviceNeedTheFieldsOfTheirType() throws Exception {
        connectBox();
        // All three device objects are refused by connectDevice, as is a type-1 object without an
        // address by disconnectDevice, and no command is sent.
        for (String device : Arrays.asList("{\"type\":1,\"address\":\"11:22:33:44:55:66\",\"name\":\"P\"}",
                "{\"type\":2,\"address\":\"11:22:33:44:55:66\",\"name\":\"P\",\"appearanceInfo\":\"00000540\"}",
                "{\"type\":3,\"address\":\"11:22:33:44:55:66\",\"name\":\"P\",\"cod\":\"00060680\"}")) {
            assertEquals(false, call("connectDevice", BOX, JSON.parseObject(device)));
        }
        assertEquals(false, call("disconnectDevice", BOX, JSON.parseObject("{\"type\":1}")));
        assertTrue(YunBoxStandIn.commands.isEmpty());
        // A type-1 object with address, name and cod, and a type-2 object with only an address,
        // are accepted, and each sends one command.
        assertEquals(true, call("connectDevice", BOX, JSON.parseObject("{\"type\":1,\"address\":\"11:22:33:44:55:66\",\"name\":\"P\",\"cod\":\"00060680\"}")));
        assertEquals(true, call("disconnectDevice", BOX, JSON.parseObject("{\"type\":2,\"address\":\"11:22:33:44:55:66\"}")));
        assertEquals(Arrays.asList("c3 0e 01 00 00 06 06 80 00 11 22 33 44 55 66 50 e2 e6",
                "d2 07 02 11 22 33 44 55 66 4a 68"), YunBoxStandIn.commands);
    }

    @Test
    public void fragmentedFramesAreReassembledAndOverLongOrHeaderlessDataIsDropped() throws Exception {
        connectBox();
        BlePipe pipe = ReflectionHelpers.getField(YunBoxManager.getInstance(host.page), "pipe");
        // The 11-byte frame the box answers with, fed below straight into the pipe's receive path.
        byte[] ack = BytesUtil.hexStringToBytes("ffaa0005fffa0308003eb1");
        // Three pieces, bytes 0-3, 3-7 and 7-11, are put back together into one frame.
        for (int[] part : new int[][]{{0, 3}, {3, 7}, {7, 11}}) {
            pipe.adapter.onDataReceived(BOX, Arrays.copyOfRange(ack, part[0], part[1]));
        }
        // The first 5 bytes followed by the other 6 plus 2 extra bytes make 13, 2 more than a
        // frame, and are dropped.
        pipe.adapter.onDataReceived(BOX, Arrays.copyOfRange(ack, 0, 5));
        pipe.adapter.onDataReceived(BOX, BytesUtil.hexStringToBytes("fa0308003eb10000"));
        // Two bytes without the frame's start are dropped; the whole frame after them gives the
        // second onReceive.
        pipe.adapter.onDataReceived(BOX, new byte[]{1, 2});
        pipe.adapter.onDataReceived(BOX, ack);
        host.idle(0);
        assertEquals(Collections.nCopies(2, "{\"data\":\"ffaa0005fffa0308003eb1\",\"event\":\"onReceive\"}"), events("onReceive"));
    }
}
