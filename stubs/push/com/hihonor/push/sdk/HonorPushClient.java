// Stand-in for Honor's push SDK (a vendor push service, not rebuilt): hands out the device's push
// token once initialised.
package com.hihonor.push.sdk;

import android.content.Context;

import com.huawei.hms.aaid.HmsInstanceId;

public class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private Context context;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean isAutoInit) {
        this.context = context;
    }

    /** Answers with a token made from the app's package, as the Huawei stand-in makes its own. */
    public void getPushToken(HonorPushCallback<String> callback) {
        if (context == null) {
            callback.onFailure(-1, "not initialised");
            return;
        }
        callback.onSuccess(HmsInstanceId.token(context, "honor"));
    }
}
