/*
 * Represents one scanned box and turns each YunBoxService call into a command object, which goes
 * to the shared CommandManager together with this box so that replies can be routed back by
 * address. The box also runs a local classic Bluetooth discovery through its own BluetoothScanner,
 * and reports what it finds to the result listener as SPP devices. Connection state is not tracked
 * here; it is set from outside through setConnected. Listeners are read when an event arrives, so
 * they may be set or replaced at any point.
 */
package com.mividex.yunbox;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.mividex.yunbox.cmd.ClearConnectCommand;
import com.mividex.yunbox.cmd.ConfigNetworkCommand;
import com.mividex.yunbox.cmd.ConnectBleCommand;
import com.mividex.yunbox.cmd.ConnectSPPCommand;
import com.mividex.yunbox.cmd.DisconnectCommand;
import com.mividex.yunbox.cmd.DispatchDelayCommand;
import com.mividex.yunbox.cmd.ICommand;
import com.mividex.yunbox.cmd.PrinterTestCommand;
import com.mividex.yunbox.cmd.ReadDeviceStatusCommand;
import com.mividex.yunbox.cmd.ScanCommand;
import com.mividex.yunbox.cmd.SetOtherInfoCommand;

import java.util.Map;

public class YunBox implements YunBoxService {
    private static final String TAG = "YunBox";

    /**
     * Written by setConnected when the link state changes; it is only reported, and no method
     * checks it before sending a command.
     */
    private boolean isConnected;
    private final String name;
    private final String address;
    private YunBoxResultListener resultListener;
    private YunBoxTransmitListener transmitListener;
    private final BluetoothScanner bluetoothScanner;
    private final CommandManager commandManager;
    /**
     * Replaced on each timed scan; it holds the pending stopScanDevice call.
     */
    private Handler scanTimer;

    public YunBox(Context context, boolean isConnected, String name, String address, CommandManager commandManager) {
        this.isConnected = isConnected;
        this.name = name;
        this.address = address;

        this.commandManager = commandManager;


        bluetoothScanner = new BluetoothScanner(context);
        bluetoothScanner.setScanListener(new BluetoothScanner.ScanListener() {

            @Override
            public void onDiscoveryStarted(BluetoothScanner scanner) {
                LogUtil.i(TAG, "start scanned pps printer");
            }

            @Override
            public void onDeviceFound(BluetoothScanner scanner, BluetoothDevice device, byte[] scanRecord, int rssi) {
                String name = device.getName();
                // Devices that report no name are skipped entirely.
                if (name == null) return;
                LogUtil.i(TAG, "spp onDeviceFound:" + name);
                if (resultListener != null) {
                    // Type 1 marks the device as SPP, so connectDevice later takes its
                    // ConnectSPPCommand branch. The listener is read when each device is found, so
                    // one set after construction still receives finds.
                    BTDevice btDevice = new BTDevice(name, device.getAddress(), 1, false, scanRecord, rssi);
                    resultListener.onDeviceFound(btDevice);
                }
            }

            @Override
            public void onDiscoveryFinished(BluetoothScanner scanner) {
                LogUtil.i(TAG, "stop scanned pps printer");
            }
        });
    }

    /**
     * Passes this box along so the manager can address the command; the result is whatever
     * CommandManager reports.
     */
    private boolean sendCommand(ICommand cmd) {
        return commandManager.sendCommand(this, cmd);
    }

    @Override
    public boolean clearPairedDevice() {
        return sendCommand(new ClearConnectCommand());
    }

    @Override
    public boolean configure(Map<ConfigName, Object> configMap) {
        try {
            String btPortName = (String) configMap.get(ConfigName.BT_PORT_NAME);
            String usbPortName = (String) configMap.get(ConfigName.USB_PORT_NAME);
            // The port name command goes out if either name is given, with the other passed as
            // null. If it fails, the delay times are not sent.
            if ((btPortName != null || usbPortName != null) && !sendCommand(new SetOtherInfoCommand(btPortName, usbPortName))) {
                return false;
            }

            Integer sppSubPacketDelayTime = (Integer) configMap.get(ConfigName.SPP_SUB_PACKET_DELAY_TIME);
            Integer spp1KPacketDelayTime = (Integer) configMap.get(ConfigName.SPP_1K_PACKET_DELAY_TIME);
            Integer bleSubPacketDelayTime = (Integer) configMap.get(ConfigName.BLE_SUB_PACKET_DELAY_TIME);
            Integer ble1KPacketDelayTime = (Integer) configMap.get(ConfigName.BLE_1K_PACKET_DELAY_TIME);

            // With no delay key present, nothing more is sent and the call succeeds, so an empty
            // map returns true without sending any command.
            if (sppSubPacketDelayTime == null && spp1KPacketDelayTime == null && bleSubPacketDelayTime == null && ble1KPacketDelayTime == null) {
                return true;
            }

            // Missing delays are sent as 0; for example, a map holding only
            // SPP_SUB_PACKET_DELAY_TIME = 20 yields DispatchDelayCommand(20, 0, 0, 0).
            return sendCommand(new DispatchDelayCommand(sppSubPacketDelayTime == null ? 0 : sppSubPacketDelayTime,
                    spp1KPacketDelayTime == null ? 0 : spp1KPacketDelayTime,
                    bleSubPacketDelayTime == null ? 0 : bleSubPacketDelayTime,
                    ble1KPacketDelayTime == null ? 0 : ble1KPacketDelayTime));
        } catch (Exception e) {
            // A value of the wrong type fails its cast and a null map fails on get; either way the
            // error is logged and false is returned.
            LogUtil.d(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean configureNetwork(String ssid, String password, NetworkOptionalParam optionalParam) {
        return sendCommand(new ConfigNetworkCommand(ssid, password, optionalParam));
    }

    @Override
    public boolean connectDevice(BTDevice device) {
        // An unavailable device is refused without sending anything.
        if (!device.isAvailable()) {
            return false;
        }

        // Type 1 is connected as an SPP device with its class of device, and type 2 as BLE with
        // its address type and appearance; any other type returns false.
        if (device.getType() == 1) {
            return sendCommand(new ConnectSPPCommand((byte) 0, device.getCod(), device.getName(), device.getAddress()));
        } else if (device.getType() == 2) {
            return sendCommand(new ConnectBleCommand((byte) 0, device.getName(), device.getAddress(), device.getAddrType(), device.getAppearanceInfo()));
        }
        return false;
    }

    @Override
    public boolean disconnectDevice(BTDevice device) {
        // The device type is sent narrowed to a byte alongside the address.
        return sendCommand(new DisconnectCommand(device.getAddress(), (byte) device.getType()));
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public YunBoxResultListener getResultListener() {
        return resultListener;
    }

    public YunBoxTransmitListener getTransmitListener() {
        return transmitListener;
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public boolean readDeviceStatus() {
        return sendCommand(new ReadDeviceStatusCommand());
    }

    @Override
    public boolean scanDevice(int duration) {
        // Local discovery and the box's own scan run together; the return value reflects only the
        // box command.
        bluetoothScanner.startScan(duration);
        boolean ok = sendCommand(new ScanCommand(false));
        // A stop left from an earlier timed scan is cancelled, so it cannot end this one early. A
        // duration of 0 or less leaves the scan running until stopScanDevice is called.
        if (scanTimer != null) {
            scanTimer.removeCallbacksAndMessages(null);
        }
        if (duration > 0) {
            // new Handler() binds to the calling thread's Looper, so a timed scan must be started
            // from a thread that has one, such as the main thread.
            scanTimer = new Handler();
            scanTimer.postDelayed(this::stopScanDevice, duration);
        }
        return ok;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    @Override
    public void setYunBoxResultListener(YunBoxResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void setYunBoxTransmitListener(YunBoxTransmitListener transmitListener) {
        this.transmitListener = transmitListener;
    }

    @Override
    public boolean stopScanDevice() {
        // Local discovery is stopped by the scanner; the stop command is sent to the box in every
        // case.
        bluetoothScanner.stopScan();
        return sendCommand(new ScanCommand(true));
    }

    @Override
    public boolean testPrinter() {
        return sendCommand(new PrinterTestCommand());
    }

    @Override
    public String toString() {
        return "YunBox{" +
                "isConnected=" + isConnected +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
