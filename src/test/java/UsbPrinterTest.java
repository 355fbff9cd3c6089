/*
 * Tests the USB printer plugin against UsbPrinterStandIn, a printer attached to Robolectric's
 * UsbManager with or without permission, whose permission requests are granted by a posted
 * broadcast. The app side is the static UsbReceiver, whose open connection decides what getPrinter
 * and sendCmd answer. That connection is cleared before each test, so a printer opened by one test
 * never carries into the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSON;
import com.meldanix.uniplugin.UsbReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UsbPrinterTest {
    /**
     * The two answers getPrinter gives, as host.answers records them.
     */
    private static final String ERROR = "UsbPrinterModule.getPrinter -> {\"code\":\"error\",\"message\":\"尚未连接到打印机\"}";
    private static final String SUCCESS = "UsbPrinterModule.getPrinter -> {\"code\":\"success\",\"message\":\"打印机已连接成功\"}";
    private final PluginHost host = new PluginHost();

    @Before
    public void startHostWithNoPrinterOpen() {
        ReflectionHelpers.setStaticField(UsbReceiver.class, "usbConnection", null);
        host.start();
    }

    /**
     * sendBroadcast only queues the intent; host.idle(0) follows, after which the tests expect
     * UsbReceiver to have handled it.
     */
    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        host.idle(0);
    }

    @Test
    public void getPrinterAnswersErrorWithNothingAttachedAndOpensAPermittedPrinter() throws Exception {
        // With nothing attached the call answers error; once a permitted printer is attached, the
        // same call opens it and answers success.
        host.call("UsbPrinterModule", "getPrinter", null);
        UsbPrinterStandIn.attach(true);
        host.call("UsbPrinterModule", "getPrinter", null);
        assertEquals(Arrays.asList(ERROR, SUCCESS), host.answers);
    }

    @Test
    public void getPrinterWithoutPermissionAsksAndThePermissionBroadcastOpensThePrinter() throws Exception {
        UsbPrinterStandIn.attach(false);
        // Without permission the call asks for it and answers error; UsbPrinterStandIn grants it
        // and sends the permission broadcast, which opens the printer before the assert, so the
        // next call succeeds.
        host.call("UsbPrinterModule", "getPrinter", null);
        assertTrue(UsbReceiver.hasUsbPrinter());
        host.call("UsbPrinterModule", "getPrinter", null);
        assertEquals(Arrays.asList(ERROR, SUCCESS), host.answers);
    }

    @Test
    public void sendCmdSucceedsOnlyWhenTheTransferToAnOpenPrinterGoesThrough() throws Exception {
        // No printer is open yet, so this send fails and writes nothing.
        host.call("UsbPrinterModule", "sendCmd", JSON.parseArray("[{\"command\":[27,64]}]"));
        UsbPrinterStandIn.attach(true);
        UsbReceiver.tryGetUsbPermission(host.page);
        // Each number is one byte, so [27,64,10] is written as 1b 40 0a; with failing set next,
        // the transfer returns -1 and the answer is error.
        host.call("UsbPrinterModule", "sendCmd", JSON.parseArray("[{\"command\":[27,64,10]}]"));
        UsbPrinterStandIn.failing = true;
        host.call("UsbPrinterModule", "sendCmd", JSON.parseArray("[{\"command\":[10]}]"));
        assertEquals(Collections.singletonList("1b 40 0a"), UsbPrinterStandIn.written);
        assertEquals(Arrays.asList("UsbPrinterModule.sendCmd -> {\"code\":\"error\",\"message\":\"指令推送失败\"}",
                "UsbPrinterModule.sendCmd -> {\"code\":\"success\",\"message\":\"指令推送成功\"}",
                "UsbPrinterModule.sendCmd -> {\"code\":\"error\",\"message\":\"指令推送失败\"}"), host.answers);
    }

    @Test
    public void bootCompletedOpensAnAttachedPermittedPrinter() {
        UsbPrinterStandIn.attach(true);
        // The boot broadcast alone makes UsbReceiver open a printer that already has permission.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(UsbReceiver.hasUsbPrinter());
    }

    @Test
    public void read4deviceFillsTheBufferWithWhatThePrinterSentAndReportsAFailedTransfer() {
        UsbPrinterStandIn.attach(true);
        UsbReceiver.tryGetUsbPermission(host.page);
        // The 2-byte buffer takes both reply bytes and read4device gives true; with failing set,
        // the transfer returns -1 and it gives false.
        UsbPrinterStandIn.reply = new byte[]{0x12, 0x34};
        byte[] buffer = new byte[2];
        assertTrue(UsbReceiver.read4device(buffer));
        assertArrayEquals(new byte[]{0x12, 0x34}, buffer);
        UsbPrinterStandIn.failing = true;
        assertFalse(UsbReceiver.read4device(buffer));
    }

    @Test
    public void aRetryWithNoPrinterAttachedDropsTheEarlierConnection() {
        UsbDevice device = UsbPrinterStandIn.attach(true);
        UsbReceiver.tryGetUsbPermission(host.page);
        // The printer is unplugged and the permission broadcast is sent again; finding no device,
        // UsbReceiver drops the connection it opened above.
        shadowOf((UsbManager) host.page.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        broadcast("com.android.usb.USB_PERMISSION");
        assertFalse(UsbReceiver.hasUsbPrinter());
    }
}
