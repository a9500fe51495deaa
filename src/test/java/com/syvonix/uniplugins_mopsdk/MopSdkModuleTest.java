/*
 * Covers the applet plug-in's page jobs A1 to A12 and the parsing rules of MopInit and MopApplet,
 * always calling through MopSdkModule as a page would. Each test gets a module whose
 * AbsSDKInstance records global events as text instead of sending them, and setUp clears the
 * shared AppletApiManager's running applets, used records and lifecycle observer. Cb mimics the
 * runtime's callback release: the first invoke is kept and later ones are ignored, while
 * keep-alive answers are always kept. Opening an applet only records an activity start, so tests
 * that need lifecycle or capture build FinAppHomeActivity from that intent. Results are read back
 * from FinAppClient's applied config, the api's last request and the callbacks.
 */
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
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The applet plug-in's jobs A1-A12, called through MopSdkModule as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class MopSdkModuleTest {
    /**
     * The closing brace is left off on purpose. Callers append more fields and then the final },
     * as in STORE + ",locale:'en'}".
     */
    private static final String STORE = "{finStoreConfigs:[{sdkKey:'key',sdkSecret:'secret',apiServer:'https://api.test'}]";
    /**
     * Each entry is "name params", with the params map in its toString form.
     */
    private final List<String> globalEvents = new ArrayList<>();
    /**
     * This is the process-wide manager, shared by all tests, which is why setUp resets it.
     */
    private final AppletApiManager api = FinAppClient.INSTANCE.getAppletApiManager();
    private Application app;
    private MopSdkModule module;

    /** The page's callback: keeps every answer until an invoke releases it, as the runtime does. */
    static class Cb implements UniJSCallback {
        final List<Object> got = new ArrayList<>();
        boolean released;

        @Override
        public void invoke(Object data) {
            // The first invoke is stored and releases the callback, so any later invoke is
            // dropped. invokeAndKeepAlive below always appends.
            if (!released) {
                got.add(data);
            }
            released = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }

        JSONObject json() {
            // Reads the latest answer. It throws if nothing was received or if that answer is not
            // a JSONObject, for example a FinAppInfo.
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
        // These three resets stop applets, used records and lifecycle callbacks from earlier tests
        // reaching this one.
        api.finishAllRunningApplets();
        api.removeAllUsedApplets();
        api.setAppletLifecycleObserver(null);
    }

    private FinAppConfig init(String config) {
        Cb ok = new Cb();
        Cb fail = new Cb();
        // Requires init to return true and answer onSuccess exactly once. The returned config is
        // the one FinAppClient applied.
        assertTrue(module.init(JSONObject.parseObject(config), ok, fail));
        assertEquals(1, ok.got.size());
        return FinAppClient.INSTANCE.getFinAppConfig();
    }

    /** The page's seven lifecycle callbacks, registered in the order setAppletLifecycleCallback takes them. */
    private Cb[] lifecycleCallbacks() {
        // In order, these are onInitCompletion, onOpen, onOpenFailure, onInActive, onActive,
        // onClose and onDestory, so cbs[5] is onClose.
        Cb[] cbs = {new Cb(), new Cb(), new Cb(), new Cb(), new Cb(), new Cb(), new Cb()};
        module.setAppletLifecycleCallback(cbs[0], cbs[1], cbs[2], cbs[3], cbs[4], cbs[5], cbs[6]);
        return cbs;
    }

    private Cb open(String appletData) {
        Cb ok = new Cb();
        // The fail and progress callbacks are thrown away, so only the success answer can be
        // inspected.
        module.openApplet(JSONObject.parseObject(appletData), ok, new Cb(), new Cb());
        return ok;
    }

    private Cb open(String appId, String title) {
        return open("{appId:'" + appId + "',appTitle:'" + title + "',apiServer:'https://api.test'}");
    }

    // ---- jobs ----

    @Test
    public void a1InitFromPageConfig() throws Exception {
        // Only the exact text en gives English. hideTechSupport swaps in MopLoadingPage as the
        // loading layout class.
        FinAppConfig config = init(STORE + ",locale:'en',appletDebugMode:true,uiConfig:{hideTechSupport:true}}");
        assertEquals(Locale.ENGLISH, config.getLocale());
        assertEquals(FinAppConfig.AppletDebugMode.appletDebugModeEnable, config.getAppletDebugMode());
        assertEquals(MopLoadingPage.class, config.getUiConfig().getLoadingLayoutCls());
        // Each delegate class is instantiated by reflection and called once, and each call fires
        // exactly one global event through MopInit's module.
        config.getShareAppletHandler().newInstance().onShareApplet("a1", new HashMap<>(Map.of("title", "t")));
        config.getGetUserProfileHandlerClass().newInstance().getUserProfile("a1");
        config.getPerformanceRecordDelegate().newInstance().onPerformanceRecord("a1", new HashMap<>());
        assertEquals(List.of("onShareApplet {appId=a1, params={title=t}}", "onGetUserProfile {appId=a1}",
                "onPerformanceRecord {appId=a1, record={}}"), globalEvents);

        Cb fail = new Cb();
        // With neither sdkKey nor sdkSecret, init still returns true but answers onFail with
        // FinAppClient.ERROR_INIT as the code.
        assertTrue(module.init(JSONObject.parseObject("{finStoreConfigs:[{apiServer:'https://api.test'}]}"), new Cb(), fail));
        assertEquals(FinAppClient.ERROR_INIT, fail.json().get("code"));
    }

    @Test
    public void a2LifecycleEventsReachPage() {
        Cb[] cbs = lifecycleCallbacks();
        open("a1", "Demo");
        ActivityController<FinAppHomeActivity> activity =
                Robolectric.buildActivity(FinAppHomeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        activity.pause();
        open("a2", "Shop");
        // An appId that is only a space counts as blank, so it goes to onOpenFailure with "appId
        // is blank".
        open("{appId:' '}");
        module.closeApplet("a1");
        module.finishRunningApplet("a2");
        // Tracing the calls: init completion and open last fired for a2, failure for the blank id,
        // inactive, active and close for a1, and destroy for a2, which finishRunningApplet ended.
        String[] expected = {"a2", "a2", " ", "a1", "a1", "a1", "a2"};
        for (int i = 0; i < cbs.length; i++) {
            assertEquals(expected[i], cbs[i].json().getString("appId"));
        }
        assertEquals("appId is blank", cbs[2].json().getString("errorMsg"));
        // onOpen holds two answers, for a1 and a2. The blank id never reached it.
        assertEquals(2, cbs[1].got.size());
    }

    @Test
    public void a3OpenAppletById() {
        Cb progress = new Cb();
        module.openApplet(JSONObject.parseObject("{appId:'a1',apiServer:'https://api.test'}"), new Cb(), new Cb(), progress);
        // Two recorded codes mean the first progress answer did not release the callback.
        assertEquals(List.of(1, 2), progress.got.stream().map(p -> ((JSONObject) p).get("code")).toList());
        // Every open option at once: startParams becomes a map, 'SINGLE' selects that process
        // mode, BottomToTop selects the bottom-to-top slide and 'ALWAYS' selects that relaunch
        // mode.
        Cb ok = open("{appId:'a1',appTitle:'Demo',appAvatar:'https://img.test/a.png',apiServer:'https://api.test',sequence:3,"
                + "startParams:{path:'pages/index',query:'a=1'},processMode:'SINGLE',anim:'BottomToTop',reLaunchMode:'ALWAYS'}");
        // On success the code is the appId itself, paired with the fixed success message.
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
        Cb progress = new Cb();
        // The applet id a2 comes back as the success code from a QR text ending in /qr/a2, and the
        // page's title is stored on that applet's info.
        module.openAppletByQrcode(JSONObject.parseObject("{qrCode:'https://api.test/qr/a2',appTitle:'Shop'}"), ok, new Cb(), progress);
        assertEquals("a2", ok.json().getString("code"));
        assertEquals(2, progress.got.size());
        assertEquals("Shop", api.getAppletInfo("a2").getAppTitle());
    }

    @Test
    public void a5SearchApplets() {
        open("a1", "Demo");
        open("a2", "Shop");
        Cb ok = new Cb();
        // Of the two opened titles, only Shop contains Sho, so exactly one result comes back.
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
        // The list follows the order of appIds.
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
        // With three bound applets and two per page, page 2 holds only the third, a3, while total
        // still counts all three.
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
        // The first four bytes of any PNG file are 0x89 followed by PNG, so this shows the Base64
        // text decodes to a PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
    }

    @Test
    public void a9MoveAppletOrHostToFront() {
        Cb[] cbs = lifecycleCallbacks();
        open("a1", "Demo");
        open("a2", "Shop");
        module.moveMiniProgramToFront("a1");
        // Moving a1 to the front makes it current over the later a2. Moving the host app to the
        // front leaves no current applet.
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
        // currentAppletId answers JSON with appId, while currentApplet answers the FinAppInfo
        // object itself.
        assertEquals("Demo", ((FinAppInfo) info.got.get(0)).getAppTitle());
        module.closeApplets();
        module.currentApplet(info);
        // Index 1 exists only because the first currentApplet answer did not release Cb. The
        // second answer, after closeApplets, is null.
        assertNull(info.got.get(1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void a11UsedAppletRecords() {
        open("a1", "Demo");
        open("a2", "Shop");
        // closeApplets ends the applets but keeps their used records, so a1's title is still
        // found.
        module.closeApplets();
        Cb one = new Cb();
        Cb all = new Cb();
        Cb used = new Cb();
        module.getUsedApplet("a1", one);
        assertEquals("Demo", ((FinAppInfo) one.got.get(0)).getAppTitle());
        // clearApplet removes only a1's record, leaving a2 as the single used applet until
        // clearApplets removes the rest.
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
        // Closing a1 finishes the activity built for it.
        assertTrue(activity.isFinishing());
        module.finishRunningApplet("a2");
        // Finishing a2 leaves a4, the last opened, as the current applet.
        assertEquals("a4", api.getCurrentAppletId());
        module.closeApplets();
        assertNull(api.getAppletInfo("a3"));
        open("a5", "Bank");
        module.finishAllRunningApplets();
        // finishAllRunningApplets clears the current applet but keeps a5's used record.
        assertNull(api.getCurrentAppletId());
        assertTrue(api.isUsedApplet("a5"));
    }

    // ---- rules of MopInit and MopApplet ----

    @Test
    public void initPriorityAndGravityFallBackOnUnknownText() {
        FinAppConfig config = init(STORE + ",screenShotPriority:'global',headerPriority:'APPLET_FILE',"
                + "uiConfig:{isHideBackHomePriority:'SPECIFIED',navigationBarTitleTextLayoutGravity:'Center'}}");
        // 'global' maps to GLOBAL, which is also what unrecognised text maps to, as the second
        // init shows.
        assertEquals(FinAppConfigPriority.GLOBAL, config.getScreenShotPriority());
        assertEquals(FinAppConfigPriority.APPLET_FILE, config.getHeaderPriority());
        assertEquals(FinAppConfigPriority.SPECIFIED, config.getUiConfig().isHideBackHomePriority());
        // Gravity matching is case-sensitive: 'Center' gives CENTER, while 'center' falls back to
        // LEFT.
        assertEquals(Gravity.CENTER, config.getUiConfig().getNavigationBarTitleTextLayoutGravity());
        config = init(STORE + ",headerPriority:'x',uiConfig:{isHideBackHomePriority:'y',navigationBarTitleTextLayoutGravity:'center'}}");
        assertEquals(FinAppConfigPriority.GLOBAL, config.getHeaderPriority());
        assertEquals(FinAppConfigPriority.GLOBAL, config.getUiConfig().isHideBackHomePriority());
        assertEquals(Gravity.LEFT, config.getUiConfig().getNavigationBarTitleTextLayoutGravity());
    }

    @Test
    public void initLocaleIsEnglishOnlyForEn() {
        // Only the exact text en selects English. Both zh and en-US fall back to Chinese.
        assertEquals(Locale.CHINESE, init(STORE + ",locale:'zh'}").getLocale());
        assertEquals(Locale.ENGLISH, init(STORE + ",locale:'en'}").getLocale());
        assertEquals(Locale.CHINESE, init(STORE + ",locale:'en-US'}").getLocale());
    }

    @Test
    public void initReappliesColoursFromClone() {
        String button = "{normalBackgroundColor:'#112233',pressedTextColor:'#80FFFFFF'}";
        FinAppConfig.UIConfig ui = init(STORE + ",uiConfig:{navigationBarTitleLightColor:'#FF0000',webViewProgressBarColor:'#00FF00',"
                + "capsuleConfig:{capsuleBgLightColor:'#0000FF',capsuleBorderDarkColor:'#FFFFFF'},"
                + "navHomeConfig:{bgDarkColor:'#123456'},moreMenuLogoConfig:{borderColor:'#654321'},"
                + "authViewConfig:{linkLightColor:'#ABCDEF',allowButtonLightConfig:" + button + ",allowButtonDarkConfig:{},"
                + "rejectButtonLightConfig:{},rejectButtonDarkConfig:" + button + "}}}").getUiConfig();
        // Colour text is parsed as #RRGGBB or #AARRGGBB. For example, #123456 becomes 0xFF123456
        // with full alpha, and #80FFFFFF keeps its 0x80 alpha.
        assertEquals(Integer.valueOf(Color.RED), ui.getNavigationBarTitleLightColor());
        assertEquals(Integer.valueOf(Color.GREEN), ui.getWebViewProgressBarColor());
        assertEquals(Integer.valueOf(Color.BLUE), ui.getCapsuleConfig().capsuleBgLightColor);
        assertEquals(Integer.valueOf(Color.WHITE), ui.getCapsuleConfig().capsuleBorderDarkColor);
        assertEquals(Integer.valueOf(0xFF123456), ui.getNavHomeConfig().bgDarkColor);
        assertEquals(Integer.valueOf(0xFF654321), ui.getMoreMenuLogoConfig().borderColor);
        assertEquals(Integer.valueOf(0xFFABCDEF), ui.getAuthViewConfig().linkLightColor);
        assertEquals(Integer.valueOf(0xFF112233), ui.getAuthViewConfig().rejectButtonDarkConfig.normalBackgroundColor);
        assertEquals(Integer.valueOf(0x80FFFFFF), ui.getAuthViewConfig().allowButtonLightConfig.pressedTextColor);
        // An empty button config leaves its colours null rather than defaulting them.
        assertNull(ui.getAuthViewConfig().allowButtonDarkConfig.normalBackgroundColor);
        // A uiConfig holding only authViewConfig still gets its link colour applied.
        ui = init(STORE + ",uiConfig:{authViewConfig:{linkLightColor:'#ABCDEF'}}}").getUiConfig();
        assertEquals(Integer.valueOf(0xFFABCDEF), ui.getAuthViewConfig().linkLightColor);
    }

    @Test
    public void initBuildsApmAndHeaderMapsSkippingNullsLastValueWins() {
        FinAppConfig config = init(STORE + ",apmExtendInfo:[{key:'a',value:'1'},null,{key:'a',value:'2'}],header:[{key:'h',value:'v'}]}");
        // The null entry is skipped, and the later value of a duplicate key wins, so a ends up as
        // 2.
        assertEquals(Map.of("a", "2"), config.getApmExtendInfo());
        assertEquals(Map.of("h", "v"), config.getHeader());
    }

    @Test
    public void initRefusesNonObjectEntry() {
        Cb fail = new Cb();
        // A header entry that is not an object makes init return false and answer onFail with code
        // "error" and the parameter-error text.
        assertFalse(module.init(JSONObject.parseObject(STORE + ",header:['h']}"), new Cb(), fail));
        assertEquals("error", fail.json().getString("code"));
        assertEquals("初始化参数异常", fail.json().getString("msg"));
    }

    @Test
    public void initStoreConfigDefaults() {
        List<FinStoreConfig> stores = init("{finStoreConfigs:[{sdkKey:'k',apiServer:'https://api.test',apiPrefix:'/x/'},"
                + "{sdkKey:'k2',apiServer:'https://b.test',apmServer:'https://apm.test',cryptType:'SM',encryptServerData:true,"
                + "enablePreloadFramework:false,fingerprint:'f'}]}").getFinStoreConfigs();
        FinStoreConfig first = stores.get(0);
        // Without apmServer the store falls back to its apiServer. The other defaults are MD5, an
        // empty fingerprint, no server-data encryption and framework preloading on.
        assertEquals("https://api.test", first.getApmServer());
        assertEquals("/api/v1/mop/", first.getApiPrefix());
        assertEquals("MD5", first.getCryptType());
        assertEquals("", first.getFingerprint());
        assertFalse(first.getEncryptServerData());
        assertTrue(first.getEnablePreloadFramework());
        FinStoreConfig second = stores.get(1);
        assertEquals("https://apm.test", second.getApmServer());
        assertEquals("SM", second.getCryptType());
        assertTrue(second.getEncryptServerData());
        assertFalse(second.getEnablePreloadFramework());
    }

    @Test
    public void openAppletMapsModesAnimationAndRelaunch() {
        // Process mode matching is exact, so 'single' falls back to MULTI. SOMETIMES selects
        // PARAMS_EXIST, and the unknown Fade animation selects the right-to-left slide.
        open("{appId:'a1',processMode:'single',taskMode:'SINGLE',anim:'Fade',reLaunchMode:'SOMETIMES'}");
        IFinAppletRequest request = api.getLastRequest();
        assertEquals(IFinAppletRequest.ProcessMode.MULTI, request.getProcessMode());
        assertEquals(IFinAppletRequest.TaskMode.SINGLE, request.getTaskMode());
        assertEquals(IFinAppletRequest.ReLaunchMode.PARAMS_EXIST, request.getReLaunchMode());
        assertSame(SlideFromRightToLeftAnim.INSTANCE, api.getActivityTransitionAnim());
        open("{appId:'a2',anim:'BottomToTop'}");
        // An open without anim resets the animation to right-to-left even right after a
        // BottomToTop open.
        open("{appId:'a3',reLaunchMode:'NEVER'}");
        assertSame(SlideFromRightToLeftAnim.INSTANCE, api.getActivityTransitionAnim());
        assertEquals(IFinAppletRequest.ReLaunchMode.NEVER, api.getLastRequest().getReLaunchMode());
        open("{appId:'a4'}");
        // Without reLaunchMode the request's relaunch mode stays null.
        assertNull(api.getLastRequest().getReLaunchMode());
    }

    @Test
    public void openAppletWithoutStartParamsAndWithSchemes() {
        // Without startParams the request's start params stay null. Scheme entries are turned into
        // text, so 7 becomes "7".
        Cb ok = open("{appId:'a1',schemes:['demo',7],hideMiniProgramMoreButton:true,from:2}");
        assertEquals("a1", ok.json().getString("code"));
        RemoteFinAppletRequest request = (RemoteFinAppletRequest) api.getLastRequest();
        assertNull(request.getStartParams());
        assertArrayEquals(new String[] {"demo", "7"}, request.getSchemes());
        assertTrue(request.getHideMiniProgramMoreButton());
        assertEquals(2, request.getFrom());
    }

    @Test
    public void openAppletBadParameterReportsMinusOne() {
        Cb fail = new Cb();
        // A null scheme entry fails before the applet opens, answering the string code "-1" and
        // leaving no used record for a1.
        module.openApplet(JSONObject.parseObject("{appId:'a1',schemes:[null]}"), new Cb(), fail, new Cb());
        assertEquals("-1", fail.json().getString("code"));
        assertEquals("参数错误", fail.json().getString("message"));
        assertFalse(api.isUsedApplet("a1"));
    }

    @Test
    public void bindAppletsStatusMappingAndPagingDefaults() {
        for (int i = 0; i < 21; i++) {
            open("a" + i, "App" + i);
        }
        Cb ok = new Cb();
        // An unknown status 9 lists across every bound applet, returning the default page of 20
        // out of a total of 21. Status 2 matches none.
        module.getBindApplets(JSONObject.parseObject("{apiServer:'https://api.test',appStatus:9}"), ok, new Cb());
        module.getBindApplets(JSONObject.parseObject("{apiServer:'https://api.test',appStatus:2}"), ok, new Cb());
        FetchBindAppletResponse all = (FetchBindAppletResponse) ok.got.get(0);
        assertEquals(20, all.getList().size());
        assertEquals(21, all.getTotal());
        assertEquals(0, ((FetchBindAppletResponse) ok.got.get(1)).getTotal());
        Cb fail = new Cb();
        module.getBindApplets(JSONObject.parseObject("{appStatus:1}"), ok, fail);
        // Here the code is the integer -1, unlike openApplet's string "-1".
        assertEquals(-1, fail.json().get("code"));
    }

    @Test
    public void downloadRefusesIdThatIsNotText() {
        Cb fail = new Cb();
        // The numeric id 2 is refused as a parameter error.
        module.downloadApplets(JSONObject.parseObject("{apiServer:'https://api.test',appIds:['a1',2]}"), new Cb(), fail);
        assertEquals("参数错误", fail.json().getString("message"));
    }

    @Test
    public void captureOfAppletNotRunningGivesMinusOne() {
        Cb fail = new Cb();
        // a1 was never opened, so capture fails with integer code -1 and the screenshot-failure
        // message.
        module.captureAppletPicture("a1", false, new Cb(), fail);
        assertEquals(-1, fail.json().get("code"));
        assertEquals("获取小程序页面截图失败", fail.json().getString("message"));
    }

    @Test
    public void inAppletProcessCaptureAndFrontGoThroughProcessClient() {
        open("a1", "Demo");
        Robolectric.buildActivity(FinAppHomeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        open("a2", "Shop");
        // A process name ending in :FinApp makes the module act as if it runs inside the applet
        // process.
        ShadowApplication.setProcessName(app.getPackageName() + ":FinApp");
        Cb ok = new Cb();
        module.captureAppletPicture("a1", false, ok, new Cb());
        assertTrue(ok.json().getString("bitmap").length() > 0);
        module.moveMiniProgramToFront("a1");
        module.moveMiniProgramToFront("a3");
        // After a1 and the never-opened a3 are moved to the front, a2 is still the current applet.
        assertEquals("a2", api.getCurrentAppletId());
        // Sets the process name back to the package's own.
        ShadowApplication.setProcessName(app.getPackageName());
    }
}
