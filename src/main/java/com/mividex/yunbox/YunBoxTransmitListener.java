/*
 * Sees raw bytes sent to and received from a box.
 */
package com.mividex.yunbox;

public interface YunBoxTransmitListener {
    void onReceive(byte[] data);

    void onSend(byte[] data);
}
