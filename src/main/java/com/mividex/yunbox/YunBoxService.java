/*
 * Operations a box offers. The booleans report the outcome of issuing each request, while the
 * box's answers arrive later through the listeners set here.
 */
package com.mividex.yunbox;

import java.util.Map;

public interface YunBoxService {
    /**
     * Keys for configure: the two port names take String values and the four delay times take
     * Integer values.
     */
    enum ConfigName {
        USB_PORT_NAME,
        BT_PORT_NAME,
        SPP_SUB_PACKET_DELAY_TIME,
        SPP_1K_PACKET_DELAY_TIME,
        BLE_SUB_PACKET_DELAY_TIME,
        BLE_1K_PACKET_DELAY_TIME
    }

    boolean clearPairedDevice();

    boolean configure(Map<ConfigName, Object> configNameObjectMap);

    boolean configureNetwork(String ssid, String password, NetworkOptionalParam param);

    boolean connectDevice(BTDevice btDevice);

    boolean disconnectDevice(BTDevice btDevice);

    boolean readDeviceStatus();

    boolean scanDevice(int time);

    void setYunBoxResultListener(YunBoxResultListener listener);

    void setYunBoxTransmitListener(YunBoxTransmitListener listener);

    boolean stopScanDevice();

    boolean testPrinter();
}
