/*
 * Reacts to any broadcast delivered to it by rerunning UsbReceiver's search for a USB printer and
 * its connection attempt.
 */
package com.meldanix.uniplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        UsbReceiver.tryGetUsbPermission(context);
    }

}
