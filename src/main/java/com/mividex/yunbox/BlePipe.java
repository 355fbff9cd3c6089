/*
 * Receives GATT callbacks for the box's BLE links and turns them into calls on a LeDeviceAdapter.
 * A connection triggers service discovery. A successful discovery records the BluetoothGatt under
 * the device address in gattMap, which CommandManager reads to write commands, and then enables
 * notifications on one characteristic. Notified values are passed on as received data.
 */
package com.mividex.yunbox;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class BlePipe extends BluetoothGattCallback {
    public final Context context;
    /**
     * Filled only by onServicesDiscovered; readers look devices up by the same address string.
     */
    public final Map<String, BluetoothGatt> gattMap = new HashMap<>();
    public LeDeviceAdapter adapter;


    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            gattMap.put(gatt.getDevice().getAddress(), gatt);
            BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString("3046FFC5-DAC4-457F-AFDA-F2AD97F48A43"))
                    .getCharacteristic(UUID.fromString("3046FFC6-DAC4-457F-AFDA-F2AD97F48A43"));
            boolean notifyState = false;
            // Enabling notification locally does not make the remote side send it, so the first
            // descriptor is also written with the enable value. The device is marked connected
            // only when both steps report success.
            if (gatt.setCharacteristicNotification(characteristic, true)) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptors().stream()
                        .findFirst().get();
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                notifyState = gatt.writeDescriptor(descriptor);
            }
            if (null != adapter && notifyState) {
                adapter.setConnectionState(gatt.getDevice().getAddress(), true);
            }

        }
    }

    public BlePipe(Context context, LeDeviceAdapter adapter) {
        this.context = context.getApplicationContext();
        this.adapter = adapter;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        LogUtil.i("BlePipe", "pipe arrived <<< " + BytesUtil.bytesToHexString(data));
        if (null != adapter) {
            adapter.onDataReceived(gatt.getDevice().getAddress(), data);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtil.i("BlePipe", "pipe state changed:" + newState);
        // The connected state is not reported here; it waits for onServicesDiscovered. A
        // disconnect is reported at once.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            adapter.setConnectionState(gatt.getDevice().getAddress(), false);
        }
    }


    public interface LeDeviceAdapter {
        void setConnectionState(String address, boolean isConnected);
        void onDataReceived(String address, byte[] data);
    }
}
