/*
 * Wraps the system BLE scanner: it registers itself as the scan callback, drops results whose
 * device name fails the filter and forwards the rest to the wrapped callback. Its scanning flag
 * and other fields are public, so the manager can also start an untimed scan directly.
 */
package com.mividex.yunbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class YunBoxScanner extends ScanCallback {
    public final BluetoothLeScanner leScanner;
    public final ScanCallback callback;
    public final Handler handler;
    public boolean scanning;
    public List<String> nameFilters;

    public YunBoxScanner(ScanCallback callback) {
        this.leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
    }


    public void startScan(int duration) {
        if (!scanning) {
            // A scan that is already running is left alone with its timer kept; a duration of 0
            // stops the scan almost at once.
            handler.postDelayed(this::stopScan, duration);
            scanning = true;
            leScanner.startScan(this);
        }
    }

    public final void stopScan() {
        // A pending timed stop is dropped, so it cannot end a later scan early.
        handler.removeCallbacksAndMessages(null);
        leScanner.stopScan(this);
        scanning = false;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        String name = result.getDevice().getName();
        if (name == null || callback == null) {
            return;
        } else if (nameFilters != null && nameFilters.size() > 0) {
            boolean contains = false;
            for (String prefix : nameFilters) {
                if (name.startsWith(prefix)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) return;
        } else if (!name.startsWith("YunBox") && !name.startsWith("iVBox-")) {
            return;
        }
        callback.onScanResult(callbackType, result);
    }
}
