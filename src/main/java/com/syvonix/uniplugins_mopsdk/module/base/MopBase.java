package com.syvonix.uniplugins_mopsdk.module.base;

import android.app.Application;
import android.content.Context;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.sdk.api.AppletApiManager;
import com.syvonix.uniplugins_mopsdk.MopSdkModule;

/**
 * Base of the plug-in's parts: keeps the uni-app module that made it, and gives the applet SDK's
 * API and the module's Android context.
 */
public class MopBase {
    protected final MopSdkModule mopSdkModule;

    public MopBase(MopSdkModule mopSdkModule) {
        this.mopSdkModule = mopSdkModule;
    }

    public AppletApiManager getApi() {
        return FinAppClient.INSTANCE.getAppletApiManager();
    }

    /**
     * The context of the module's uni-app instance.
     */
    public Context getContext() {
        return mopSdkModule.mUniSDKInstance.getContext();
    }

    public Application getApplication() {
        return (Application) getContext().getApplicationContext();
    }
}
