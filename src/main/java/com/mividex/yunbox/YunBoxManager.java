/*
 * Single entry point that finds boxes over BLE, keeps one YunBox per address and moves bytes
 * between the boxes and the shared pipe and command manager. Scan results that pass
 * YunBoxScanner's name filter create or reuse a box in boxMap and store the BluetoothDevice in
 * devices, which connect needs later. Incoming BLE data is reassembled into whole packets and
 * handed to CommandManager, whose decoded callbacks are routed back by address to that box's
 * listeners. Listener and YunBoxCallback calls are posted to the main looper, so they run on the
 * main thread after the event.
 */
package com.mividex.yunbox;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class YunBoxManager {
    private static final String TAG = YunBoxManager.class.getSimpleName();

    private static YunBoxManager instance;

    private final CommandManager commandManager;
    private final BlePipe pipe;
    private final YunBoxScanner yunBoxScanner;

    /**
     * Keyed by device address and filled only from scan results, so data or state changes for an
     * address never scanned are ignored.
     */
    private final Map<String, YunBox> boxMap;
    /**
     * BluetoothDevice objects by address, which connect needs to open a GATT link.
     */
    private final Map<String, BluetoothDevice> devices;
    private final List<YunBoxCallback> yunBoxCallbackList;
    private final Handler uiHandler;

    public interface YunBoxCallback {
        void onScanFound(YunBox box);

        void onConnectionStateChange(YunBox box, boolean connected);
    }

    public boolean connect(YunBox yunBox) {
        LogUtil.d(TAG, "[connect] " + yunBox);
        // Only boxes seen in a scan can be connected; any other box returns false.
        BluetoothDevice bluetoothDevice = devices.get(yunBox.getAddress());
        if (bluetoothDevice == null) {
            return false;
        }
        // An existing GATT for the address is reconnected rather than opening a second one;
        // otherwise a new link is opened with the pipe as its callback.
        BluetoothGatt gatt = pipe.gattMap.get(bluetoothDevice.getAddress());
        if (gatt != null) {
            return gatt.connect();
        }
        return bluetoothDevice.connectGatt(pipe.context, false, pipe) != null;
    }

    public void disconnect(YunBox yunBox) {
        LogUtil.d(TAG, "[disconnect] " + yunBox);
        // With no GATT for the address there is nothing to close, and the call does nothing.
        BluetoothGatt gatt = pipe.gattMap.get(yunBox.getAddress());
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void scan(int duration, List<String> prefixNameFilters) {
        LogUtil.d(TAG, "[scan] duration:" + duration);
        // The filters are replaced even while a scan runs and apply from the next result. If a
        // scan is already running, its timer and duration are left unchanged.
        yunBoxScanner.nameFilters = prefixNameFilters;
        yunBoxScanner.startScan(duration);
    }

    public void stopScan() {
        LogUtil.d(TAG, "[stopScan] ");
        if (yunBoxScanner.scanning) {
            yunBoxScanner.stopScan();
        }
    }

    public void scan(List<String> prefixNameFilters) {
        LogUtil.d(TAG, "[scan] ");
        yunBoxScanner.nameFilters = prefixNameFilters;
        // Unlike the timed scan, no stop is scheduled, so this scan runs until stopScan is called.
        if (!yunBoxScanner.scanning) {
            yunBoxScanner.scanning = true;
            yunBoxScanner.leScanner.startScan(yunBoxScanner);
        }
    }

    public interface InvokeCallback<T> {
        void invoke(T callback);
    }

    private <T> void dispatchCallback(T callback, InvokeCallback<T> invokeCallback) {
        // Null listeners are skipped. Posting means the listener runs later on the main thread,
        // not inside the Bluetooth or command callback.
        if (callback != null) {
            uiHandler.post(() -> invokeCallback.invoke(callback));
        }
    }

    private void dispatchYunBoxCallback(InvokeCallback<YunBoxCallback> invokeCallback) {
        // Each registered callback gets its own post.
        for (YunBoxCallback callback : yunBoxCallbackList) {
            dispatchCallback(callback, invokeCallback);
        }
    }

    private YunBoxManager(Context context) {
        this.yunBoxCallbackList = new CopyOnWriteArrayList<>();
        this.devices = new HashMap<>();
        this.boxMap = new HashMap<>();
        this.uiHandler = new Handler(Looper.getMainLooper());

        // The application context is kept so the singleton does not hold a shorter-lived context.
        Context appContext = context.getApplicationContext();
        this.pipe = new BlePipe(appContext, new BlePipe.LeDeviceAdapter() {
            @Override
            public void onDataReceived(String address, byte[] rawData) {
                YunBox box = boxMap.get(address);
                if (box == null) return;
                try {
                    // a packet starts with 0xFF 0xAA and a two-byte payload length; it holds 6 bytes besides the payload
                    if (rawData.length >= 6 && rawData[0] == -1 && rawData[1] == -86) {
                        // The announced length counts only the payload, so 6 is added; for
                        // example, length bytes 0x00 0x0A give a packet of 16 bytes.
                        int length = ((rawData[2] & 0xFF) << 8) + (rawData[3] & 0xFF) + 6;
                        // A chunk that is exactly one whole packet is handled at once without
                        // touching the buffer.
                        if (rawData.length == length) {
                            commandManager.handleResponse(address, rawData);
                            return;
                        }
                    }
                    // otherwise collect the fragments until the packet is complete
                    ByteArrayOutputStream stream = commandManager.outputStreams.get(address);
                    if (stream == null) {
                        stream = new ByteArrayOutputStream();
                        commandManager.outputStreams.put(address, stream);
                    }
                    stream.write(rawData);
                    byte[] buffered = stream.toByteArray();
                    if (buffered.length >= 2 && (buffered[0] != -1 || buffered[1] != -86)) {
                        // data without a packet header is dropped
                        stream.reset();
                    } else if (buffered.length >= 6) {
                        // Until six bytes are buffered the length is unknown and the fragments are
                        // kept; a buffer still shorter than the announced length also waits for
                        // the next chunk.
                        int length = ((buffered[2] & 0xFF) << 8) + (buffered[3] & 0xFF) + 6;
                        if (buffered.length == length) {
                            // The buffer is cleared after a whole packet, so the next chunk starts
                            // a new one.
                            commandManager.handleResponse(address, buffered);
                            stream.reset();
                        } else if (buffered.length > length) {
                            // more data than the header announces: drop the packet
                            stream.reset();
                        }
                    }
                } catch (IOException e) {
                    LogUtil.e("YUNBOX", "\u5904\u7406\u4e91\u76d2\u54cd\u5e94\u6570\u636e\u5931\u8d25");
                }
            }

            @Override
            public void setConnectionState(String address, boolean connected) {
                YunBox box = boxMap.get(address);
                if (box == null) return;
                // The box's flag is updated before the callbacks are posted.
                box.setConnected(connected);
                dispatchYunBoxCallback(callback -> callback.onConnectionStateChange(box, connected));
            }
        });
        // Each callback below looks the box up by address; when the address is unknown, it logs a
        // line and drops the event.
        this.commandManager = new CommandManager(pipe, new CommandManager.ResponseCallback() {
            @Override
            public void onCommandSent(String address, byte[] rawData) {
                YunBox box = boxMap.get(address);
                if (box == null) {
                    LogUtil.e(TAG, "onRawSend yunBox not found:" + address);
                    return;
                }
                dispatchCallback(box.getTransmitListener(), listener -> listener.onSend(rawData));
            }

            @Override
            public void onRawResponse(String address, byte[] rawData) {
                YunBox box = boxMap.get(address);
                if (box == null) {
                    LogUtil.e(TAG, "onRawResponse yunBox not found:" + address);
                    return;
                }
                dispatchCallback(box.getTransmitListener(), listener -> listener.onReceive(rawData));
            }

            @Override
            public void onStatusReceived(String address, byte op, byte status) {
                YunBox box = boxMap.get(address);
                if (box == null) {
                    LogUtil.e(TAG, "onACKStatus yunBox not found:" + address);
                    return;
                }
                LogUtil.i(TAG, box.getName() + " op:" + op + ", onACKStatus:" + status);
                // Op 3 reports a device status with an empty list; ops 6, 7 and 9 report the
                // result of network, port name and delay configuration. Other ops are only logged.
                switch (op) {
                    case 3:
                        dispatchCallback(box.getResultListener(), listener -> listener.onDeviceStatus(status, new ArrayList<>()));
                        break;
                    case 6:
                        dispatchCallback(box.getResultListener(), resultListener -> resultListener.onConfigureResult(YunBoxResultListener.CONFIG_NETWORK, status));
                        break;
                    case 7:
                        dispatchCallback(box.getResultListener(), resultListener -> resultListener.onConfigureResult(YunBoxResultListener.CONFIG_PORT_NAME, status));
                        break;
                    case 9:
                        dispatchCallback(box.getResultListener(), resultListener -> resultListener.onConfigureResult(YunBoxResultListener.CONFIG_DISPATCH_DELAY_TIME, status));
                        break;
                }
            }

            @Override
            public void onPrinterDataReceived(String address, byte[] rawData) {
                YunBox box = boxMap.get(address);
                if (box == null) {
                    LogUtil.e(TAG, "onTransData yunBox not found:" + address);
                    return;
                }
                // Printer data is only logged; no listener receives it.
                LogUtil.i(TAG, box.getName() + " onTransData:" + BytesUtil.bytesToHexString(rawData));
            }

            @Override
            public void onBleDeviceReceived(String address, BTDevice btDevice) {
                YunBox box = boxMap.get(address);
                if (box == null) {
                    LogUtil.e(TAG, "onDeviceScanResult yunBox not found:" + address);
                    return;
                }
                LogUtil.i(TAG, box.getName() + " onDeviceScanResult:" + btDevice);

                dispatchCallback(box.getResultListener(), resultListener -> resultListener.onDeviceFound(btDevice));
            }

            @Override
            public void onSppDeviceListReceived(String address, List<BTDevice> deviceList) {
                YunBox box = boxMap.get(address);
                if (box == null) {
                    LogUtil.e(TAG, "onDevicesStatusResult yunBox not found:" + address);
                    return;
                }
                LogUtil.i(TAG, box.getName() + " onDevicesStatusResult:" + deviceList);
                // A device list is reported as a status with error code 0.
                dispatchCallback(box.getResultListener(), resultListener -> resultListener.onDeviceStatus(0, deviceList));
            }
        });

        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String address = result.getDevice().getAddress();
                String name = result.getDevice().getName();
                // Every result overwrites the stored device for its address.
                devices.put(address, result.getDevice());

                // An existing box is reused, so its state and listeners survive repeated results.
                // Every result, repeats included, notifies all callbacks.
                YunBox box = boxMap.getOrDefault(address, new YunBox(appContext, false, name, address, commandManager));
                boxMap.put(address, box);
                dispatchYunBoxCallback(callback -> callback.onScanFound(box));
            }
        };
        // The scanner filters results by name before this callback sees them.
        this.yunBoxScanner = new YunBoxScanner(scanCallback);
    }

    /**
     * Double-checked: the lock is taken only while no instance exists, and the context passed
     * after the first creation is ignored.
     */
    public static YunBoxManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (YunBoxManager.class) {
            if (instance != null) {
                return instance;
            }
            instance = new YunBoxManager(context);
            return instance;
        }
    }

    /**
     * The list is copied on write, so callbacks may be added or removed on any thread while another
     * dispatches them.
     */
    public void addYunBoxCallback(YunBoxCallback callback) {
        LogUtil.d(TAG, "[setYunBoxCallback] ");
        yunBoxCallbackList.add(callback);
    }

    /**
     * Removing a callback that is not in the list does nothing.
     */
    public void removeYunBoxCallback(YunBoxCallback callback) {
        LogUtil.d(TAG, "[removeYunBoxCallback] ");
        yunBoxCallbackList.remove(callback);
    }
}
