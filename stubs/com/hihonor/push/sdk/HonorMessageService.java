// Stand-in for the Honor push SDK (not available from a registry): the service the app extends to get new
// tokens and data messages. The push server's part (calling these on the app's service) is done by a run or a test.
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HonorMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void onNewToken(String token) {}

    public void onMessageReceived(HonorPushDataMsg message) {}
}
