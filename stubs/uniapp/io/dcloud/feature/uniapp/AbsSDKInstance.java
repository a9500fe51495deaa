// Stand-in for the uni-app runtime's page instance (a host program, not rebuilt): its Android
// context, and the global events that it hands to the page, which here go to the log.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AbsSDKInstance {
    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.i("uniapp", "globalEvent " + eventName + " " + params);
    }
}
