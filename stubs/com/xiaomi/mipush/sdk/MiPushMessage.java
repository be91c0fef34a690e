// Stand-in for the Xiaomi MiPush SDK (not available from a registry): a pass-through message's content.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private final String content;

    public MiPushMessage(String content) { this.content = content; }

    public String getContent() { return content; }
}
