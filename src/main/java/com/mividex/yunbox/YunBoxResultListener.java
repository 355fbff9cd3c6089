/*
 * Receives results a box reports; the CONFIG_ constants tell onConfigureResult which setting the
 * status belongs to.
 */
package com.mividex.yunbox;

import java.util.List;

public interface YunBoxResultListener {
    int CONFIG_NETWORK = 1;
    int CONFIG_PORT_NAME = 2;
    int CONFIG_DISPATCH_DELAY_TIME = 3;

    void onConfigureResult(int type, int status);

    void onDeviceFound(BTDevice btDevice);

    void onDeviceStatus(int errorCode, List<BTDevice> btDevices);
}
