// Stand-in for Huawei HMS Core (not available from a registry): getToken gives this app a push token per
// app id and scope, kept in the stand-in's own preferences; without HMS Core it fails like the real call.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;
import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) { this.context = context.getApplicationContext(); }

    public static HmsInstanceId getInstance(Context context) { return new HmsInstanceId(context); }

    public String getToken(String appId, String scope) throws ApiException {
        int status = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
        if (status != HuaweiApiAvailability.SUCCESS) throw new ApiException(status, "HMS Core is not installed");
        SharedPreferences prefs = context.getSharedPreferences("hms_standin", Context.MODE_PRIVATE);
        String key = appId + "/" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
