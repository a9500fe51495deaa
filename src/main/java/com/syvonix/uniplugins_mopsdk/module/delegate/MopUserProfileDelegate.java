package com.syvonix.uniplugins_mopsdk.module.delegate;

import com.syvonix.lib.applet.interfaces.IGetUserProfileHandler;
import com.syvonix.uniplugins_mopsdk.module.MopInit;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义获取用户信息代理: hands an applet's user-profile request to the page as the global event
 * onGetUserProfile.
 */
public class MopUserProfileDelegate implements IGetUserProfileHandler {
    @Override
    public void getUserProfile(String appId) {
        Map<String, Object> data = new HashMap<>();
        data.put("appId", appId);
        MopInit.initModule.mUniSDKInstance.fireGlobalEventCallback("onGetUserProfile", data);
    }
}
