package com.syvonix.uniplugins_mopsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.util.Base64;
import android.view.Gravity;

import com.alibaba.fastjson.JSONObject;
import com.syvonix.lib.applet.anim.SlideFromBottomToTopAnim;
import com.syvonix.lib.applet.anim.SlideFromRightToLeftAnim;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppConfigPriority;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.AppletDownLoadInfo;
import com.syvonix.lib.applet.sdk.api.AppletApiManager;
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest;
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse;
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse;
import com.syvonix.uniplugins_mopsdk.module.base.MopLoadingPage;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The applet plug-in's jobs A1-A12, called through MopSdkModule as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class MopSdkModuleTest {
    private static final String STORE = "{finStoreConfigs:[{sdkKey:'key',sdkSecret:'secret',apiServer:'https://api.test'}]";
    private final List<String> globalEvents = new ArrayList<>();
    private final AppletApiManager api = FinAppClient.INSTANCE.getAppletApiManager();
    private Application app;
    private MopSdkModule module;

    /** The page's callback: keeps every answer. */
    static class Cb implements UniJSCallback {
        final List<Object> got = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }

        JSONObject json() {
            return (JSONObject) got.get(got.size() - 1);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        module = new MopSdkModule();
        module.mUniSDKInstance = new AbsSDKInstance(app) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                globalEvents.add(eventName + " " + params);
            }
        };
        api.finishAllRunningApplets();
        api.removeAllUsedApplets();
        api.setAppletLifecycleObserver(null);
    }

    private FinAppConfig init(String config) {
        Cb ok = new Cb();
        Cb fail = new Cb();
        assertTrue(module.init(JSONObject.parseObject(config), ok, fail));
        assertEquals(1, ok.got.size());
        return FinAppClient.INSTANCE.getFinAppConfig();
    }

    private Cb open(String appletData) {
        Cb ok = new Cb();
        module.openApplet(JSONObject.parseObject(appletData), ok, new Cb(), new Cb());
        return ok;
    }

    private Cb open(String appId, String title) {
        return open("{appId:'" + appId + "',appTitle:'" + title + "',apiServer:'https://api.test'}");
    }

    // ---- jobs ----

    @Test
    public void a1InitFromPageConfig() throws Exception {
        FinAppConfig config = init(STORE + ",locale:'en',appletDebugMode:true,uiConfig:{hideTechSupport:true}}");
        assertEquals(Locale.ENGLISH, config.getLocale());
        assertEquals(FinAppConfig.AppletDebugMode.appletDebugModeEnable, config.getAppletDebugMode());
        assertEquals(MopLoadingPage.class, config.getUiConfig().getLoadingLayoutCls());
        config.getShareAppletHandler().newInstance().onShareApplet("a1", new HashMap<>(Map.of("title", "t")));
        config.getGetUserProfileHandlerClass().newInstance().getUserProfile("a1");
        config.getPerformanceRecordDelegate().newInstance().onPerformanceRecord("a1", new HashMap<>());
        assertEquals(List.of("onShareApplet {appId=a1, params={title=t}}", "onGetUserProfile {appId=a1}",
                "onPerformanceRecord {appId=a1, record={}}"), globalEvents);

        Cb fail = new Cb();
        assertTrue(module.init(JSONObject.parseObject("{finStoreConfigs:[{apiServer:'https://api.test'}]}"), new Cb(), fail));
        assertEquals(FinAppClient.ERROR_INIT, fail.json().get("code"));
    }

    @Test
    public void a2LifecycleEventsReachPage() {
        Cb[] cbs = {new Cb(), new Cb(), new Cb(), new Cb(), new Cb(), new Cb(), new Cb()};
        module.setAppletLifecycleCallback(cbs[0], cbs[1], cbs[2], cbs[3], cbs[4], cbs[5], cbs[6]);
        open("a1", "Demo");
        ActivityController<FinAppHomeActivity> activity =
                Robolectric.buildActivity(FinAppHomeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        activity.pause();
        open("a2", "Shop");
        open("{appId:' '}");
        module.closeApplet("a1");
        module.finishRunningApplet("a2");
        String[] expected = {"a2", "a2", " ", "a1", "a1", "a1", "a2"};
        for (int i = 0; i < cbs.length; i++) {
            assertEquals(expected[i], cbs[i].json().getString("appId"));
        }
        assertEquals("appId is blank", cbs[2].json().getString("errorMsg"));
        assertEquals(2, cbs[1].got.size());
    }

    @Test
    public void a3OpenAppletById() {
        Cb ok = open("{appId:'a1',appTitle:'Demo',appAvatar:'https://img.test/a.png',apiServer:'https://api.test',sequence:3,"
                + "startParams:{path:'pages/index',query:'a=1'},processMode:'SINGLE',anim:'BottomToTop',reLaunchMode:'ALWAYS'}");
        assertEquals("a1", ok.json().getString("code"));
        assertEquals("打开成功", ok.json().getString("message"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("a1", started.getStringExtra(FinAppHomeActivity.EXTRA_APP_ID));
        RemoteFinAppletRequest request = (RemoteFinAppletRequest) api.getLastRequest();
        assertEquals(Map.of("path", "pages/index", "query", "a=1"), request.getStartParams());
        assertEquals(IFinAppletRequest.ProcessMode.SINGLE, request.getProcessMode());
        assertEquals(IFinAppletRequest.ReLaunchMode.ALWAYS, request.getReLaunchMode());
        assertSame(SlideFromBottomToTopAnim.INSTANCE, api.getActivityTransitionAnim());
        FinAppInfo info = api.getAppletInfo("a1");
        assertEquals("Demo", info.getAppTitle());
        assertEquals(3, info.getSequence());
    }

    @Test
    public void a4OpenAppletByQrCode() {
        Cb ok = new Cb();
        module.openAppletByQrcode(JSONObject.parseObject("{qrCode:'https://api.test/qr/a2',appTitle:'Shop'}"), ok, new Cb(), new Cb());
        assertEquals("a2", ok.json().getString("code"));
        assertEquals("Shop", api.getAppletInfo("a2").getAppTitle());
    }

    @Test
    public void a5SearchApplets() {
        open("a1", "Demo");
        open("a2", "Shop");
        Cb ok = new Cb();
        module.searchApplets(JSONObject.parseObject("{apiServer:'https://api.test',text:'Sho'}"), ok, new Cb(), new Cb());
        List<FinAppInfo> found = ((SearchAppletResponse) ok.got.get(0)).getList();
        assertEquals(1, found.size());
        assertEquals("a2", found.get(0).getAppId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void a6DownloadApplets() {
        Cb ok = new Cb();
        module.downloadApplets(JSONObject.parseObject("{apiServer:'https://api.test',appIds:['a1','a2']}"), ok, new Cb());
        List<AppletDownLoadInfo> list = (List<AppletDownLoadInfo>) ok.got.get(0);
        assertEquals("a1", list.get(0).getAppId());
        assertEquals("a2", list.get(1).getAppId());
    }

    @Test
    public void a7BindAppletsByStatusPageByPage() {
        open("a1", "Demo");
        open("a2", "Shop");
        open("a3", "Mall");
        Cb ok = new Cb();
        module.getBindApplets(JSONObject.parseObject("{apiServer:'https://api.test',appClass:'c',appStatus:1,pageNo:2,pageSize:2}"), ok, new Cb());
        FetchBindAppletResponse page = (FetchBindAppletResponse) ok.got.get(0);
        assertEquals(3, page.getTotal());
        assertEquals("a3", page.getList().get(0).getAppId());
        assertEquals(1, page.getList().size());
    }

    @Test
    public void a8CaptureAppletPicture() {
        open("a1", "Demo");
        Robolectric.buildActivity(FinAppHomeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Cb ok = new Cb();
        module.captureAppletPicture("a1", true, ok, new Cb());
        byte[] png = Base64.decode(ok.json().getString("bitmap"), Base64.DEFAULT);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
    }

    @Test
    public void a9MoveAppletOrHostToFront() {
        Cb[] cbs = {new Cb(), new Cb(), new Cb(), new Cb(), new Cb(), new Cb(), new Cb()};
        module.setAppletLifecycleCallback(cbs[0], cbs[1], cbs[2], cbs[3], cbs[4], cbs[5], cbs[6]);
        open("a1", "Demo");
        open("a2", "Shop");
        module.moveMiniProgramToFront("a1");
        assertEquals("a1", api.getCurrentAppletId());
        module.moveAppToFront();
        assertNull(api.getCurrentAppletId());
        assertEquals(2, cbs[5].got.size());
    }

    @Test
    public void a10CurrentAppletIdAndInfo() {
        open("a1", "Demo");
        Cb id = new Cb();
        Cb info = new Cb();
        module.currentAppletId(id);
        module.currentApplet(info);
        assertEquals("a1", id.json().getString("appId"));
        assertEquals("Demo", ((FinAppInfo) info.got.get(0)).getAppTitle());
        module.closeApplets();
        module.currentApplet(info);
        assertNull(info.got.get(1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void a11UsedAppletRecords() {
        open("a1", "Demo");
        open("a2", "Shop");
        module.closeApplets();
        Cb one = new Cb();
        Cb all = new Cb();
        Cb used = new Cb();
        module.getUsedApplet("a1", one);
        assertEquals("Demo", ((FinAppInfo) one.got.get(0)).getAppTitle());
        module.clearApplet("a1");
        module.isUsedApplet("a1", used);
        assertFalse(used.json().getBooleanValue("isUse"));
        module.getUsedApplets(all);
        assertEquals(1, ((List<FinAppInfo>) all.got.get(0)).size());
        module.clearApplets();
        module.isUsedApplet("a2", used);
        assertFalse(used.json().getBooleanValue("isUse"));
    }

    @Test
    public void a12CloseOrFinishApplets() {
        open("a1", "Demo");
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        open("a2", "Shop");
        open("a3", "Mall");
        open("a4", "Cafe");
        module.closeApplet("a1");
        assertTrue(activity.isFinishing());
        module.finishRunningApplet("a2");
        assertEquals("a4", api.getCurrentAppletId());
        module.closeApplets();
        assertNull(api.getAppletInfo("a3"));
        open("a5", "Bank");
        module.finishAllRunningApplets();
        assertNull(api.getCurrentAppletId());
        assertTrue(api.isUsedApplet("a5"));
    }
}
