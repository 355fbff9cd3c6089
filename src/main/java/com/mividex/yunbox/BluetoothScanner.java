/*
 * Runs classic Bluetooth discovery through the default adapter and reports results to a
 * ScanListener on the main thread. startScan registers a broadcast receiver and starts discovery,
 * optionally scheduling stopScan after a timeout. The receiver turns found-device,
 * discovery-started and discovery-finished broadcasts into listener calls posted through the
 * main-looper handler. stopScan unregisters the receiver and cancels any discovery still running.
 */
package com.mividex.yunbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BluetoothScanner {
    /**
     * Every listener call is posted here, so listeners run on the main thread whatever thread
     * delivers the broadcast.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BroadcastReceiver receiver;
    public final Context context;
    public ScanListener listener;
    /**
     * One Runnable instance is kept so that removeCallbacks in startScan matches the one posted by
     * an earlier call. Handler compares runnables by identity, so a fresh method reference each
     * time would not be cancelled.
     */
    private final Runnable stopTask = this::stopScan;

    public BluetoothScanner(Context context) {
        this.context = context.getApplicationContext();
        // Built once. It is registered by startScan only when discovery is not already running,
        // and unregistered by every stopScan.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (null == action) {
                    return;
                }
                switch (action) {
                    case BluetoothDevice.ACTION_FOUND: {
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Defaults to 0 when the broadcast carries no RSSI.
                        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                        // Devices without a name are dropped here; LE-only and unknown types are
                        // dropped below.
                        if (null == device || null == device.getName()) {
                            return;
                        }
                        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC ||
                                device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                            // The class of device is the BluetoothClass hash code packed into four
                            // big-endian bytes, so 0x00001234 becomes {00, 00, 12, 34}. That is
                            // the 4-byte length BTDevice.isAvailable expects of a cod.
                            byte[] cod = ByteBuffer.allocate(4)
                                    .order(ByteOrder.BIG_ENDIAN)
                                    .putInt(device.getBluetoothClass().hashCode())
                                    .array();
                            if (null != listener) {
                                handler.post(() -> notifyDeviceFound(device, cod, rssi));
                            }
                        }
                    }
                    break;
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                        if (null != listener) {
                            handler.post(() -> notifyDiscoveryStarted());
                        }
                    }
                    break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                        if (null != listener) {
                            handler.post(() -> notifyDiscoveryFinished());
                        }
                    }
                    break;
                }
            }

            private void notifyDiscoveryFinished() {
                listener.onDiscoveryFinished(BluetoothScanner.this);
            }

            private void notifyDiscoveryStarted() {
                listener.onDiscoveryStarted(BluetoothScanner.this);
            }

            private void notifyDeviceFound(BluetoothDevice device, byte[] cod, int rssi) {
                listener.onDeviceFound(BluetoothScanner.this, device, cod, rssi);
            }
        };
    }

    public boolean startScan(long timeout) {
        // An earlier timed stop is cancelled, so it cannot end this scan early. A stop is scheduled
        // on every call with a positive timeout, even if discovery is already running.
        handler.removeCallbacks(stopTask);
        // A timeout of zero or less schedules no stop, so discovery runs until stopScan or the
        // adapter ends it.
        if (timeout > 0) {
            handler.postDelayed(stopTask, timeout);
        }
        if (adapter.isDiscovering()) {
            return true;
        } else {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
            return adapter.startDiscovery();
        }
    }

    public boolean stopScan() {
        // The receiver is unregistered even when discovery has already ended on its own.
        // unregisterReceiver throws on a receiver that isn't registered, and that is swallowed here.
        try {
            if (null != receiver) {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception ignored) {
        }
        // Unregistering comes first, so the finished broadcast that cancelDiscovery produces
        // reaches no receiver here. The listener is not told onDiscoveryFinished for a scan ended
        // this way.
        if (adapter.isDiscovering()) {
            return adapter.cancelDiscovery();
        } else {
            return true;
        }
    }

    public void setScanListener(ScanListener listener) {
        this.listener = listener;
    }

    public interface ScanListener {
        void onDiscoveryStarted(BluetoothScanner scanner);

        void onDeviceFound(BluetoothScanner scanner, BluetoothDevice device, byte[] cod, int rssi);

        void onDiscoveryFinished(BluetoothScanner scanner);
    }
}
