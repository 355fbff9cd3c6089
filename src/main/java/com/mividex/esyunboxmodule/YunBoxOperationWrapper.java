/*
 * Holds a single MAC address string, set once at construction.
 */
package com.mividex.esyunboxmodule;

public class YunBoxOperationWrapper {
    private String macAddress;

    public YunBoxOperationWrapper(String macAddress) {
        this.macAddress = macAddress;
    }
}
