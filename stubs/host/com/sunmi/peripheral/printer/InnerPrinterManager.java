// Stand-in of the Sunmi printer SDK (not served). The printer service is a device: this one binds at
// once on the main thread, writes the bytes it is sent in hex to standard output and reports each run.
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        System.out.println("sunmi printer: service bound");
        new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(new SunmiPrinterService() {
            @Override
            public void printerInit(InnerResultCallback result) throws RemoteException {
                System.out.println("sunmi printer: init");
                if (result != null) {
                    result.onRunResult(true);
                }
            }

            @Override
            public void sendRAWData(byte[] data, InnerResultCallback result) throws RemoteException {
                StringBuilder hex = new StringBuilder();
                for (byte b : data) {
                    hex.append(String.format("%02x ", b));
                }
                // The real service prints these bytes; this stub only logs them and reports
                // success.
                System.out.println("sunmi printer <<< " + hex.toString().trim());
                if (result != null) {
                    result.onRunResult(true);
                }
            }
        }));
        return true;
    }
}
