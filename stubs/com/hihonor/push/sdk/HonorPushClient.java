// Stand-in for the Honor push SDK (not available from a registry): push is supported on Honor devices;
// init keeps the app's context, and getPushToken gives this app a token kept in the stand-in's own preferences.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import java.util.UUID;

public class HonorPushClient {
    public static final int ERROR_NOT_INITIALIZED = 1;
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private volatile Context context;

    public static HonorPushClient getInstance() { return INSTANCE; }

    public boolean checkSupportHonorPush(Context context) {
        return "honor".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND);
    }

    public void init(Context context, boolean autoInit) {
        this.context = context.getApplicationContext();
    }

    public void getPushToken(HonorPushCallback<String> callback) {
        Context ctx = context;
        if (ctx == null) {
            callback.onFailure(ERROR_NOT_INITIALIZED, "init was not called");
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("honor_push_standin", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        callback.onSuccess(token);
    }
}
