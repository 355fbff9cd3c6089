/*
 * Holds one process-wide USB printer connection, and the bulk endpoints claimed with it, in static
 * fields. tryGetUsbPermission scans the attached devices for the first interface of printer class.
 * If that device lacks permission, it requests it. Otherwise it opens the device, claims the
 * interface and records its bulk IN and OUT endpoints. write2device and read4device move bytes
 * over those endpoints with a one-second timeout, and hasUsbPrinter reports whether a connection
 * is held. onReceive reruns the scan on any broadcast it gets, so a later event can complete the
 * connection.
 */
package com.meldanix.uniplugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

/** Usb Receiver */
public class UsbReceiver extends BroadcastReceiver {

    /**
     * This is the action of the PendingIntent given to requestPermission, and the system
     * broadcasts the user's answer with it.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    private static UsbEndpoint inputEndPoint = null;
    private static UsbEndpoint outputEndPoint = null;
    private static UsbDeviceConnection usbConnection = null;

    public static boolean hasUsbPrinter(){
        return usbConnection != null;
    }

    /**
     * Returns false when no printer is open, or when the transfer fails or times out.
     */
    public static boolean write2device(byte[] data){
        try {
            // The timeout is 1000 ms. bulkTransfer returns the byte count or a negative value, so
            // a zero-length write still counts as success.
            return usbConnection.bulkTransfer(outputEndPoint, data, data.length, 1000) >= 0;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills data in place; how many bytes arrived is not reported. A failed transfer returns false.
     */
    public static boolean read4device(byte[] data){
        try {
            return usbConnection.bulkTransfer(inputEndPoint, data, data.length, 1000) >= 0;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static boolean tryGetUsbPermission(Context context){
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        boolean printerFound = false;
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        for (UsbDevice device : devices.values()) {
            int count = device.getInterfaceCount();
            for (int i = 0; i < count; i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                    continue;
                }

                printerFound = true;
                // requestPermission returns before the user answers, so this pass leaves any
                // existing connection as it was and stops the search.
                if (!usbManager.hasPermission(device)) {
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, permissionIntent);
                    break;
                }

                try {
                    // An earlier connection is closed before the new one replaces it. A failure
                    // while opening or claiming closes and clears the connection, so hasUsbPrinter
                    // reports false.
                    closeConnection();
                    usbConnection = usbManager.openDevice(device);
                    if (!usbConnection.claimInterface(intf, true)) {
                        throw new IllegalStateException("claimInterface failed");
                    }
                    // Only bulk endpoints are recorded, and if several share a direction the last
                    // one seen is kept. The endpoint fields are not cleared when the connection
                    // closes.
                    for (int index = 0; index < intf.getEndpointCount(); index++) {
                        UsbEndpoint ep = intf.getEndpoint(index);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                inputEndPoint = ep;
                            } else {
                                outputEndPoint = ep;
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    closeConnection();
                }
                // Only the first printer-class interface found is tried, whether opening it
                // succeeded or failed.
                break;
            }
            if (printerFound) break;
        }

        // With no printer attached, any earlier connection is closed and dropped.
        if (!printerFound){
            closeConnection();
        }

        // This is true only when a connection is held at the end, which can be an older one if
        // permission was just requested.
        return usbConnection != null;
    }

    /**
     * Works when nothing is open and always leaves usbConnection null afterwards.
     */
    private static void closeConnection() {
        if (usbConnection != null) {
            usbConnection.close();
        }
        usbConnection = null;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        tryGetUsbPermission(context);
    }

}
