/*
 * Keeps one shared helper that binds the Sunmi inner printer service and tracks its state in
 * sunmiPrinter. initSunmiPrinterService starts the bind and sets NoSunmiPrinter if it is refused;
 * the callback later stores the service with FoundSunmiPrinter or clears it with LostSunmiPrinter.
 * initPrinter uses the service only while one is stored.
 */
package com.example.athree_SunmiPrinter;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

/**
 * Binds the Sunmi printer service and keeps it with the printer's state.
 */
public class SunmiPrintHelper {

    public static final int NoSunmiPrinter = 0;
    public static final int CheckSunmiPrinter = 1;
    public static final int FoundSunmiPrinter = 2;
    public static final int LostSunmiPrinter = 3;

    private static final SunmiPrintHelper helper = new SunmiPrintHelper();

    /** The bound printer service, null until bound. */
    public SunmiPrinterService sunmiPrinterService;
    /**
     * CheckSunmiPrinter means the bind result is not known yet.
     */
    public int sunmiPrinter = CheckSunmiPrinter;

    private final InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            sunmiPrinterService = service;
            sunmiPrinter = FoundSunmiPrinter;
        }

        @Override
        protected void onDisconnected() {
            sunmiPrinterService = null;
            sunmiPrinter = LostSunmiPrinter;
        }
    };

    public static SunmiPrintHelper getInstance() {
        return helper;
    }

    public void initSunmiPrinterService(Context context) {
        // When bindService returns true, the state stays CheckSunmiPrinter until a callback runs.
        if (!InnerPrinterManager.getInstance().bindService(context, innerPrinterCallback)) {
            sunmiPrinter = NoSunmiPrinter;
        }
    }

    public void initPrinter() {
        // Before onConnected or after onDisconnected this does nothing.
        if (sunmiPrinterService == null) {
            return;
        }
        try {
            // A RemoteException is logged, not thrown, so the caller goes on.
            sunmiPrinterService.printerInit(null);
        } catch (RemoteException e) {
            Log.e("SunmiPrintHelper", "printerInit failed", e);
        }
    }
}
