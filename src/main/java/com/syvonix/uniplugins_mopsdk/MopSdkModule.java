/*
 * Exposes the plug-in's page-callable methods as a uni-app module and forwards each call,
 * arguments unchanged, to one of two helpers. MopInit handles init alone, and MopApplet handles
 * every other method. Both helpers are given this module when they are built, so they can reach
 * its mUniSDKInstance for context and global events. The three used-applet queries are marked
 * uiThread = false; all the others keep the annotation's default.
 */
package com.syvonix.uniplugins_mopsdk;

import com.alibaba.fastjson.JSONObject;
import com.syvonix.uniplugins_mopsdk.module.MopApplet;
import com.syvonix.uniplugins_mopsdk.module.MopInit;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The plug-in's uni-app module, the class that the page calls. It hands init to MopInit and every
 * applet call to MopApplet.
 */
public class MopSdkModule extends UniModule {
    /**
     * Field initialisers run before the constructor body, so both helpers exist as soon as the
     * module is constructed. They receive this while it is still being built.
     */
    private final MopInit mopInit = new MopInit(this);
    private final MopApplet mopApplet = new MopApplet(this);

    /**
     * The document's calls show two failure shapes: a store config without sdkKey and sdkSecret
     * still returns true but answers onFail with FinAppClient.ERROR_INIT, while a non-object
     * header entry returns false with code "error".
     */
    @UniJSMethod
    public boolean init(JSONObject builder, UniJSCallback onSuccess, UniJSCallback onFail) {
        return mopInit.init(builder, onSuccess, onFail);
    }

    /**
     * The argument order fixes which page callback gets which lifecycle event. For example, the
     * fourth, onInActive, is the one called when an applet's activity pauses.
     */
    @UniJSMethod
    public void setAppletLifecycleCallback(UniJSCallback onInitCompletion, UniJSCallback onOpen, UniJSCallback onOpenFailure, UniJSCallback onInActive, UniJSCallback onActive, UniJSCallback onClose, UniJSCallback onDestory) {
        mopApplet.setAppletLifecycleCallback(onInitCompletion, onOpen, onOpenFailure, onInActive, onActive, onClose, onDestory);
    }

    /**
     * On success, onSuccess gets the appId as its code. onProgress is answered twice, with codes 1
     * then 2. A bad parameter answers onFail with the string code "-1".
     */
    @UniJSMethod
    public void openApplet(JSONObject appletData, UniJSCallback onSuccess, UniJSCallback onFail, UniJSCallback onProgress) {
        mopApplet.openApplet(appletData, onSuccess, onFail, onProgress);
    }

    @UniJSMethod
    public void openAppletByQrcode(JSONObject object, UniJSCallback onSuccess, UniJSCallback onFail, UniJSCallback onProgress) {
        mopApplet.openAppletByQrcode(object, onSuccess, onFail, onProgress);
    }

    /**
     * onSuccess receives a SearchAppletResponse object rather than JSON. For example, the text Sho
     * matches only the applet titled Shop.
     */
    @UniJSMethod
    public void searchApplets(JSONObject searchData, UniJSCallback onSuccess, UniJSCallback onFail, UniJSCallback onProgress) {
        mopApplet.searchApplets(searchData, onSuccess, onFail, onProgress);
    }

    @UniJSMethod
    public void downloadApplets(JSONObject data, UniJSCallback onSuccess, UniJSCallback onError) {
        mopApplet.downloadApplets(data, onSuccess, onError);
    }

    /**
     * Without apiServer, onError gets the integer code -1. With no page size given, a page holds
     * 20 applets.
     */
    @UniJSMethod
    public void getBindApplets(JSONObject data, UniJSCallback onSuccess, UniJSCallback onError) {
        mopApplet.getBindApplets(data, onSuccess, onError);
    }

    /**
     * onSuccess gets the page image as Base64 PNG text under bitmap. An applet that is not running
     * answers onError with code -1.
     */
    @UniJSMethod
    public void captureAppletPicture(String appId, Boolean isFullScreen, UniJSCallback onSuccess, UniJSCallback onError) {
        mopApplet.captureAppletPicture(appId, isFullScreen, onSuccess, onError);
    }

    @UniJSMethod
    public void moveMiniProgramToFront(String appId) {
        mopApplet.moveMiniProgramToFront(appId);
    }

    @UniJSMethod
    public void moveAppToFront() {
        mopApplet.moveAppToFront();
    }

    @UniJSMethod
    public void currentAppletId(UniJSCallback onSuccess) {
        mopApplet.currentAppletId(onSuccess);
    }

    @UniJSMethod
    public void currentApplet(UniJSCallback onSuccess) {
        // After closeApplets this answers null, not an error.
        mopApplet.currentApplet(onSuccess);
    }

    /**
     * The three used-applet queries run off the UI thread. Their records outlive closeApplets and
     * are removed only by clearApplet or clearApplets.
     */
    @UniJSMethod(uiThread = false)
    public void getUsedApplet(String appId, UniJSCallback onSuccess) {
        mopApplet.getUsedApplet(appId, onSuccess);
    }

    @UniJSMethod(uiThread = false)
    public void getUsedApplets(UniJSCallback onSuccess) {
        mopApplet.getUsedApplets(onSuccess);
    }

    @UniJSMethod(uiThread = false)
    public void isUsedApplet(String appId, UniJSCallback onSuccess) {
        mopApplet.isUsedApplet(appId, onSuccess);
    }

    @UniJSMethod
    public void closeApplet(String appId) {
        mopApplet.closeApplet(appId);
    }

    @UniJSMethod
    public void closeApplets() {
        mopApplet.closeApplets();
    }

    @UniJSMethod
    public void finishRunningApplet(String appId) {
        mopApplet.finishRunningApplet(appId);
    }

    @UniJSMethod
    public void finishAllRunningApplets() {
        mopApplet.finishAllRunningApplets();
    }

    @UniJSMethod
    public void clearApplet(String appId) {
        mopApplet.clearApplet(appId);
    }

    @UniJSMethod
    public void clearApplets() {
        mopApplet.clearApplets();
    }
}
