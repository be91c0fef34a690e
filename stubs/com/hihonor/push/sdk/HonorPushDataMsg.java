// Stand-in for the Honor push SDK (not available from a registry): a data message; data is its payload.
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
    private final String data;

    public HonorPushDataMsg(String data) { this.data = data; }

    public String getData() { return data; }
}
