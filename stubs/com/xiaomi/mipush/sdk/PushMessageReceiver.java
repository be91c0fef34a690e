// Stand-in for the Xiaomi MiPush SDK (not available from a registry): only the members the app calls.
// The app declares its subclass in the manifest for ACTION; MiPushClient delivers register results to it,
// and a pass-through message from the push server arrives as a broadcast with EXTRA_TYPE = TYPE_PASS_THROUGH.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_ARGUMENTS = "arguments";
    public static final String EXTRA_CONTENT = "content";
    public static final String TYPE_COMMAND = "command";
    public static final String TYPE_PASS_THROUGH = "pass_through";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(EXTRA_TYPE);
        if (TYPE_COMMAND.equals(type)) {
            ArrayList<String> args = intent.getStringArrayListExtra(EXTRA_ARGUMENTS);
            String command = intent.getStringExtra(EXTRA_COMMAND);
            MiPushCommandMessage message = new MiPushCommandMessage(command, args);
            if (MiPushClient.COMMAND_REGISTER.equals(command)) onReceiveRegisterResult(context, message);
        } else if (TYPE_PASS_THROUGH.equals(type)) {
            onReceivePassThroughMessage(context, new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {}

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {}
}
