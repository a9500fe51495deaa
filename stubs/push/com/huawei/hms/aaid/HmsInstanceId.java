// Stand-in for Huawei's push SDK (a vendor push service, not rebuilt): hands out the device's push
// token for an app id.
package com.huawei.hms.aaid;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /** A token made from the app's package and the appId: the same inputs give the same token. */
    public String getToken(String appId, String scope) {
        return token(context, appId);
    }

    public static String token(Context context, String appId) {
        String seed = context.getPackageName() + "/" + appId;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
