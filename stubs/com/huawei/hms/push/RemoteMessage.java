// Stand-in for Huawei HMS Push Kit (not available from a registry): a data message; getData() is its payload.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) { this.data = data; }

    public String getData() { return data; }
}
