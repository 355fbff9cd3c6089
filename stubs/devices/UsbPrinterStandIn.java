// Stand-in of a USB printer (a device) on Robolectric's UsbManager: one interface of the printer class
// with a bulk IN and a bulk OUT endpoint. What the app writes to it is printed in hex; what it sends back
// is read by the app's IN transfers. A permission request is answered as a user who allows it, and the
// system's permission broadcast follows. Both shadows are registered in robolectric.properties.
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbPrinterStandIn {
    /** What the app wrote to the printer, a hex string per transfer. */
    public static final List<String> written = new CopyOnWriteArrayList<>();
    /** What the printer sends back on the next IN transfer. */
    public static byte[] reply = new byte[0];
    /** While set, every transfer fails (-1), as when the printer times out or is unplugged. */
    public static boolean failing;

    public static UsbDevice attach(boolean permission) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "POS", "USB printer",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        written.clear();
        failing = false;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @Implements(UsbManager.class)
    public static class PermissionDialog extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            new Handler(Looper.getMainLooper()).post(() -> {
                System.out.println("usb permission dialog: allowed for " + device.getProductName());
                addOrUpdateUsbDevice(device, true);
                Intent result = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
                try {
                    pi.send(RuntimeEnvironment.getApplication(), 0, result);
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (failing) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                int n = Math.min(length, reply.length);
                System.arraycopy(reply, 0, buffer, 0, n);
                reply = Arrays.copyOfRange(reply, n, reply.length);
                return n;
            }
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < length; i++) {
                hex.append(String.format("%02x ", buffer[i]));
            }
            System.out.println("usb printer <<< " + hex.toString().trim());
            written.add(hex.toString().trim());
            return length;
        }
    }
}
