package com.syvonix.uniplugins_mopsdk.module.delegate;

import com.syvonix.lib.applet.interfaces.IShareAppletHandler;
import com.syvonix.uniplugins_mopsdk.module.MopInit;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义分享代理: hands an applet's share to the page as the global event onShareApplet.
 */
public class MopShareDelegate implements IShareAppletHandler {
    @Override
    public void onShareApplet(String appId, Map<String, Object> params) {
        Map<String, Object> data = new HashMap<>();
        data.put("appId", appId);
        data.put("params", params);
        MopInit.initModule.mUniSDKInstance.fireGlobalEventCallback("onShareApplet", data);
    }
}
