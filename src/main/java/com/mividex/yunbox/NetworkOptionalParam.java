/*
 * Holds network settings as strings: address, net mask, gateway and up to two DNS entries. They
 * are fixed at construction and have no setters.
 */
package com.mividex.yunbox;

public class NetworkOptionalParam {
    private final String ip;
    private final String netMask;
    private final String gw;
    private final String dns;
    private final String dns2;

    /**
     * The three-argument form leaves both DNS values null, so getDns and getDns2 can return null.
     */
    public NetworkOptionalParam(String ip, String netMask, String gw) {
        this.ip = ip;
        this.netMask = netMask;
        this.gw = gw;
        this.dns = null;
        this.dns2 = null;
    }

    public NetworkOptionalParam(String ip, String netMask, String gw, String dns, String dns2) {
        this.ip = ip;
        this.netMask = netMask;
        this.gw = gw;
        this.dns = dns;
        this.dns2 = dns2;
    }

    public String getDns() {
        return this.dns;
    }

    public String getDns2() {
        return this.dns2;
    }

    public String getGw() {
        return this.gw;
    }

    public String getIp() {
        return this.ip;
    }

    public String getNetMask() {
        return this.netMask;
    }
}
