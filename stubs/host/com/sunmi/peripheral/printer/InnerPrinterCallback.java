// Stand-in of the Sunmi printer SDK (not served): told when the printer service is bound or lost.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
