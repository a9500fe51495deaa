/*
 * Builds the mini-program SDK configuration from a JSON object sent by the uni-app script, then
 * starts FinAppClient with it. init first deletes keys this plugin does not accept. It then takes
 * out keys whose JSON form does not match the builder's field types, such as priority strings,
 * key/value arrays, color strings and nested objects. fastjson maps the remaining keys onto
 * FinAppConfig.Builder, and the values taken out are converted and set by hand afterwards.
 * uiConfig and each object nested in it go through the same strip, parse and patch steps, and
 * changeAuthViewConfig does this for the four authorization buttons. The SDK's verdict arrives
 * later through onSuccess or onFail, while the boolean result only reports whether building the
 * config threw.
 */
package com.syvonix.uniplugins_mopsdk.module;

import android.os.Build;
import android.view.Gravity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppConfigPriority;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.uniplugins_mopsdk.MopSdkModule;
import com.syvonix.uniplugins_mopsdk.module.base.MopBase;
import com.syvonix.uniplugins_mopsdk.module.base.MopLoadingPage;
import com.syvonix.uniplugins_mopsdk.module.delegate.MopPerformanceRecordDelegate;
import com.syvonix.uniplugins_mopsdk.module.delegate.MopShareDelegate;
import com.syvonix.uniplugins_mopsdk.module.delegate.MopUserProfileDelegate;
import com.syvonix.uniplugins_mopsdk.module.utils.MopUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
* SDK初始化类
* */
public class MopInit extends MopBase {
    /**
     * The module that ran init; the delegates hand the SDK's calls to its page.
     */
    public static MopSdkModule initModule;

    /**
     * Hands the module to the superclass, which is where getApplication(), used when init starts
     * the client, comes from.
     */
    public MopInit(MopSdkModule mopSdkModule) {
        super(mopSdkModule);
    }

    /*
    * 初始化
    * @param {} builder
    * @param {} onSuccess
    * @param {} onFail
    * */
    public boolean init(JSONObject builder, UniJSCallback onSuccess, UniJSCallback onFail) {
        // Set before the try block, so every call replaces the stored module even when init then
        // fails. A later init from another module instance overwrites it, because the field is
        // static.
        initModule = mopSdkModule;
        try {

            //不支持的配置项过滤
            builder.remove("foregroundServiceConfig");
            // Removal edits the caller's JSONObject in place, so the script's object loses these
            // keys. Removing a key that is absent does nothing, so the list can name keys the
            // script never sends.
            builder.remove("enableWatermark");
            builder.remove("watermarkPriority");
            builder.remove("watermarkFactoryClass");
            builder.remove("offlinePackageFactoryClass");
            builder.remove("offlineAccountInfoClass");
            builder.remove("appletConfigFactory");
            builder.remove("navigateDelegate");
            builder.remove("logMaxAliveSec");
            builder.remove("logLevel");
            builder.remove("xLogDir");
            builder.remove("logDelegate");
            builder.remove("initConfigVerifyHandler");
            // The performance, share and user-profile entries removed here are filled after
            // parsing with this plugin's own delegate classes, so any value the script supplies
            // for them has no effect.
            builder.remove("performanceRecordDelegate");
            builder.remove("shareAppletHandlerClass");
            builder.remove("appJsonHandlerClass");
            builder.remove("authRequestHandlerClass");
            builder.remove("authResultHandlerClass");
            builder.remove("scopeSettingHandlerClass");
            builder.remove("authInfoHandlerClass");
            builder.remove("aboutAppletHandlerClass");
            builder.remove("localInterfaceAppletHandlerClass");
            builder.remove("getUserProfileHandlerClass");
            builder.remove("scopeDialogCustomHandlerClass");
            builder.remove("shortcutHandlerClass");
            builder.remove("scopeStatusChangeHandlerClass");
            builder.remove("onUpdate");
            // A nested "builder" key is dropped too, so it never reaches the fastjson mapping of
            // the outer object.
            builder.remove("builder");



            //特殊类型配置
            JSONArray apmExtendInfoArray = null;
            // Each special key below is copied into a local and then removed, so the generic parse
            // only sees keys whose JSON shape matches the builder. The locals are applied one by
            // one after parsing, and an absent key leaves the builder's own default.
            if(builder.containsKey("apmExtendInfo")) {
                // apmExtendInfo arrives as an array of {key, value} objects rather than a map, so
                // it has to be reshaped before it can be set.
                apmExtendInfoArray = builder.getJSONArray("apmExtendInfo");
                builder.remove("apmExtendInfo");
            }

            String screenShotPriority = null;
            if(builder.containsKey("screenShotPriority")) {
                screenShotPriority = builder.getString("screenShotPriority");
                builder.remove("screenShotPriority");
            }

            String headerPriority = null;
            if(builder.containsKey("headerPriority")) {
                headerPriority = builder.getString("headerPriority");
                builder.remove("headerPriority");
            }

            JSONArray headerArray = null;
            if(builder.containsKey("header")) {
                headerArray = builder.getJSONArray("header");
                builder.remove("header");
            }

            JSONObject uiConfig = null;
            if(builder.containsKey("uiConfig")) {
                uiConfig = builder.getJSONObject("uiConfig");
                builder.remove("uiConfig");
            }

            // Defaults to false when the key is absent. In that case, and when the value is false,
            // the debug setter further down is never called.
            Boolean appletDebugMode = false;
            if(builder.containsKey("appletDebugMode")) {
                appletDebugMode = builder.getBoolean("appletDebugMode");
                builder.remove("appletDebugMode");
            }

            String locale = null;
            if(builder.containsKey("locale")) {
                locale = builder.getString("locale");
                builder.remove("locale");
            }

            JSONArray finStoreConfigs = null;
            if(builder.containsKey("finStoreConfigs")) {
                finStoreConfigs = builder.getJSONArray("finStoreConfigs");
                builder.remove("finStoreConfigs");
            }

            //预处理完成后，进行转换
            FinAppConfig.Builder finBuilder = JSONObject.parseObject(builder.toJSONString(), FinAppConfig.Builder.class);

            // 自定义分享代理
            finBuilder.setShareAppletHandler(MopShareDelegate.class);
            // 自定义获取用户信息代理
            finBuilder.setGetUserProfileHandlerClass(MopUserProfileDelegate.class);
            // 性能打点代理
            finBuilder.setPerformanceRecordDelegate(MopPerformanceRecordDelegate.class);

            //自定义apm数据埋点信息
            if(apmExtendInfoArray != null) {
                // Each non-null element is read as an object with string "key" and "value". For
                // example, [{"key":"channel","value":"a"},{"key":"channel","value":"b"}] gives
                // {channel=b}, because a later duplicate key overwrites the earlier one in the
                // HashMap.
                Map<String, String> extendInfoMap = new HashMap<>();
                // forEach 需要 API 24 及以上
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Iterable.forEach needs API 24, so on older devices the whole block is
                    // skipped and apmExtendInfo is not applied at all. An element that is not a
                    // JSON object fails the cast and ends in the catch block.
                    apmExtendInfoArray.forEach(x -> {
                        if(x == null) {
                            return;
                        }

                        JSONObject jsonObject = (JSONObject) x;
                        extendInfoMap.put(jsonObject.getString("key"), jsonObject.getString("value"));
                    });
                    // Set only inside the API check, so an empty map is set when the array holds
                    // nothing but nulls.
                    finBuilder.setApmExtendInfo(extendInfoMap);
                }
            }


            //页面截屏控制
            if(screenShotPriority != null) {
                // Matching is case-sensitive. "APPLET_FILE" and "SPECIFIED" pick their own
                // constants, while "GLOBAL", "global" or any other string all resolve to GLOBAL.
                switch (screenShotPriority) {
                    case "GLOBAL":
                        finBuilder.setScreenShotPriority(FinAppConfigPriority.GLOBAL);
                        break;
                    case "APPLET_FILE":
                        finBuilder.setScreenShotPriority(FinAppConfigPriority.APPLET_FILE);
                        break;
                    case "SPECIFIED":
                        finBuilder.setScreenShotPriority(FinAppConfigPriority.SPECIFIED);
                        break;
                    default:
                        finBuilder.setScreenShotPriority(FinAppConfigPriority.GLOBAL);
                }
            }

            //页面Header控制
            if(headerPriority != null) {
                // Same mapping as the screenshot priority: an unknown or differently cased string
                // becomes GLOBAL, and an absent key leaves the builder's default.
                switch (headerPriority) {
                    case "GLOBAL":
                        finBuilder.setHeaderPriority(FinAppConfigPriority.GLOBAL);
                        break;
                    case "APPLET_FILE":
                        finBuilder.setHeaderPriority(FinAppConfigPriority.APPLET_FILE);
                        break;
                    case "SPECIFIED":
                        finBuilder.setHeaderPriority(FinAppConfigPriority.SPECIFIED);
                        break;
                    default:
                        finBuilder.setHeaderPriority(FinAppConfigPriority.GLOBAL);
                }
            }

            // header uses the same array-of-{key, value} form as apmExtendInfo. Null elements are
            // skipped, and a repeated key keeps its last value.
            if (headerArray != null) {
                // Filled and set only on API 24 and above, so custom headers are not applied on
                // older devices.
                Map<String, String> headerMap = new HashMap<>();
                // Same API 24 requirement as the apmExtendInfo loop above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    headerArray.forEach(x -> {
                        if(x == null) {
                            return;
                        }

                        JSONObject jsonObject = (JSONObject) x;
                        headerMap.put(jsonObject.getString("key"), jsonObject.getString("value"));
                    });
                    finBuilder.setHeader(headerMap);
                }
            }

            //UIConfig配置
            if (uiConfig != null) {
                // 保留一份原始配置，用于读取下面被删除的颜色等字段
                JSONObject clone = uiConfig.clone();

                //删除没有的配置项
                uiConfig.remove("forwardMenuImageRes");
                // The image-resource and loading-layout keys are removed and never set back from
                // the clone. Because of this, loadingLayoutCls can only be set through
                // hideTechSupport further down.
                uiConfig.remove("navigateBarBackImageRes");
                uiConfig.remove("loadingLayoutCls");
                // isHideBackHomePriority is a priority string, so it is taken out here and mapped
                // to the enum after parsing.
                String hideBackHomePriority = null;
                if(uiConfig.containsKey("isHideBackHomePriority")) {
                    hideBackHomePriority = uiConfig.getString("isHideBackHomePriority");
                    uiConfig.remove("isHideBackHomePriority");
                }
                // Color strings are removed before parsing, because the parsed fields hold
                // converted color values. Each color is read back from clone and converted by
                // MopUtils.transformStringToColor.
                uiConfig.remove("navigationBarTitleLightColor");
                uiConfig.remove("navigationBarTitleDarkColor");
                uiConfig.remove("navigationBarBackBtnLightColor");
                uiConfig.remove("navigationBarBackBtnDarkColor");
                uiConfig.remove("webViewProgressBarColor");
                // Gravity arrives as a word rather than a Gravity constant, and the nested config
                // objects need their own processing, so all of these are removed from the generic
                // parse too.
                uiConfig.remove("navigationBarTitleTextLayoutGravity");
                uiConfig.remove("capsuleConfig");
                uiConfig.remove("navHomeConfig");
                uiConfig.remove("authViewConfig");
                uiConfig.remove("moreMenuLogoConfig");

                // Only keys left in uiConfig reach this parse. Every removed value is applied
                // afterwards from clone.
                FinAppConfig.UIConfig finUIConfig = JSONObject.parseObject(uiConfig.toJSONString(), FinAppConfig.UIConfig.class);

                // Uses the same string-to-priority mapping as the builder priorities, with an
                // unknown value falling back to GLOBAL.
                if(hideBackHomePriority != null) {
                    switch (hideBackHomePriority) {
                        case "GLOBAL":
                            finUIConfig.setIsHideBackHomePriority(FinAppConfigPriority.GLOBAL);
                            break;
                        case "APPLET_FILE":
                            finUIConfig.setIsHideBackHomePriority(FinAppConfigPriority.APPLET_FILE);
                            break;
                        case "SPECIFIED":
                            finUIConfig.setIsHideBackHomePriority(FinAppConfigPriority.SPECIFIED);
                            break;
                        default:
                            finUIConfig.setIsHideBackHomePriority(FinAppConfigPriority.GLOBAL);
                    }
                }

                // Each color setter runs only when its key is present, so missing colors keep
                // whatever the parsed UIConfig already holds.
                if(clone.containsKey("navigationBarTitleLightColor")) {
                    Integer color = MopUtils.transformStringToColor(clone, "navigationBarTitleLightColor");
                    finUIConfig.setNavigationBarTitleLightColor(color);
                }
                if(clone.containsKey("navigationBarTitleDarkColor")) {
                    Integer color = MopUtils.transformStringToColor(clone, "navigationBarTitleDarkColor");
                    finUIConfig.setNavigationBarTitleDarkColor(color);
                }
                if(clone.containsKey("navigationBarBackBtnLightColor")) {
                    Integer color = MopUtils.transformStringToColor(clone, "navigationBarBackBtnLightColor");
                    finUIConfig.setNavigationBarBackBtnLightColor(color);
                }
                if(clone.containsKey("navigationBarBackBtnDarkColor")) {
                    Integer color = MopUtils.transformStringToColor(clone, "navigationBarBackBtnDarkColor");
                    finUIConfig.setNavigationBarBackBtnDarkColor(color);
                }
                if(clone.containsKey("webViewProgressBarColor")) {
                    Integer color = MopUtils.transformStringToColor(clone, "webViewProgressBarColor");
                    finUIConfig.setWebViewProgressBarColor(color);
                }

                // "Left" maps to Gravity.LEFT, "Center" maps to Gravity.CENTER, and anything else,
                // including "Right", falls back to LEFT. If the key is present with a null value,
                // the String switch throws NullPointerException, which ends in the catch block.
                if(clone.containsKey("navigationBarTitleTextLayoutGravity")) {
                    String titleGravity = clone.getString("navigationBarTitleTextLayoutGravity");
                    switch (titleGravity) {
                        case "Left":
                            finUIConfig.setNavigationBarTitleTextLayoutGravity(Gravity.LEFT);
                            break;
                        case "Center":
                            finUIConfig.setNavigationBarTitleTextLayoutGravity(Gravity.CENTER);
                            break;
                        default:
                            finUIConfig.setNavigationBarTitleTextLayoutGravity(Gravity.LEFT);
                    }
                }

                //胶囊按钮样式配置
                if(clone.containsKey("capsuleConfig")) {
                    // The capsule object goes through the same steps as uiConfig. It is cloned,
                    // the images and colors are stripped, the rest is parsed, and then the colors
                    // are patched in from capsuleClone.
                    JSONObject capsuleConfig = clone.getJSONObject("capsuleConfig");
                    JSONObject capsuleClone = capsuleConfig.clone();
                    // The four image keys are removed and not applied anywhere in this method.
                    capsuleConfig.remove("moreLightImage");
                    capsuleConfig.remove("moreDarkImage");
                    capsuleConfig.remove("closeLightImage");
                    capsuleConfig.remove("closeDarkImage");
                    capsuleConfig.remove("capsuleBgLightColor");
                    capsuleConfig.remove("capsuleBgDarkColor");
                    capsuleConfig.remove("capsuleBorderLightColor");
                    capsuleConfig.remove("capsuleBorderDarkColor");
                    // The parsed capsule holds only the keys left after the removals. Its color
                    // fields are assigned directly below.
                    FinAppConfig.UIConfig.CapsuleConfig capsule = JSONObject.parseObject
                            (
                                capsuleConfig.toJSONString(),
                                FinAppConfig.UIConfig.CapsuleConfig.class
                            );
                    // Each capsule color is converted from capsuleClone only when the script sent
                    // it.
                    if(capsuleClone.containsKey("capsuleBgLightColor")) {
                        capsule.capsuleBgLightColor = MopUtils.transformStringToColor(capsuleClone, "capsuleBgLightColor");
                    }
                    if(capsuleClone.containsKey("capsuleBgDarkColor")) {
                        capsule.capsuleBgDarkColor = MopUtils.transformStringToColor(capsuleClone, "capsuleBgDarkColor");
                    }
                    if(capsuleClone.containsKey("capsuleBorderLightColor")) {
                        capsule.capsuleBorderLightColor = MopUtils.transformStringToColor(capsuleClone, "capsuleBorderLightColor");
                    }
                    if(capsuleClone.containsKey("capsuleBorderDarkColor")) {
                        capsule.capsuleBorderDarkColor = MopUtils.transformStringToColor(capsuleClone, "capsuleBorderDarkColor");
                    }
                    // Attached only when capsuleConfig was present in uiConfig.
                    finUIConfig.setCapsuleConfig(capsule);
                }

                //NavHomeConfig配置
                if(clone.containsKey("navHomeConfig")) {
                    // navHomeConfig follows the same strip, parse and patch steps. Its two image
                    // keys are dropped and not applied.
                    JSONObject navHomeConfig = clone.getJSONObject("navHomeConfig");
                    JSONObject navHomeClone = navHomeConfig.clone();
                    navHomeConfig.remove("lightImage");
                    navHomeConfig.remove("darkImage");
                    navHomeConfig.remove("borderLightColor");
                    navHomeConfig.remove("borderDarkColor");
                    navHomeConfig.remove("bgLightColor");
                    navHomeConfig.remove("bgDarkColor");
                    // Parses the navigation-home object after its colors and images have been
                    // removed.
                    FinAppConfig.UIConfig.NavHomeConfig config = JSONObject.parseObject(
                            navHomeConfig.toJSONString(),
                            FinAppConfig.UIConfig.NavHomeConfig.class
                    );

                    // Border and background colors come from navHomeClone, because navHomeConfig
                    // no longer holds them.
                    if(navHomeClone.containsKey("borderLightColor")) {
                        config.borderLightColor = MopUtils.transformStringToColor(navHomeClone, "borderLightColor");
                    }
                    if(navHomeClone.containsKey("borderDarkColor")) {
                        config.borderDarkColor = MopUtils.transformStringToColor(navHomeClone, "borderDarkColor");
                    }
                    if(navHomeClone.containsKey("bgLightColor")) {
                        config.bgLightColor = MopUtils.transformStringToColor(navHomeClone, "bgLightColor");
                    }
                    if(navHomeClone.containsKey("bgDarkColor")) {
                        config.bgDarkColor = MopUtils.transformStringToColor(navHomeClone, "bgDarkColor");
                    }

                    // Attached only when navHomeConfig was present in uiConfig.
                    finUIConfig.setNavHomeConfig(config);
                }

                if(clone.containsKey("authViewConfig")) {
                    JSONObject authViewConfig = clone.getJSONObject("authViewConfig");
                    // authViewClone keeps the stripped colors and the four button objects. Both are read
                    // from it after parsing.
                    JSONObject authViewClone = authViewConfig.clone();
                    // The four image keys are dropped for good. The color keys and the four button
                    // objects are removed only so the parse below skips them.
                    authViewConfig.remove("authorizeSelectedLightImage");
                    authViewConfig.remove("authorizeSelectedDarkImage");
                    authViewConfig.remove("agreementLightImage");
                    authViewConfig.remove("agreementDarkImage");
                    authViewConfig.remove("appletNameLightColor");
                    authViewConfig.remove("appletNameDarkColor");
                    authViewConfig.remove("authorizeTitleLightColor");
                    authViewConfig.remove("authorizeTitleDarkColor");
                    authViewConfig.remove("authorizeDescriptionLightColor");
                    authViewConfig.remove("authorizeDescriptionDarkColor");
                    authViewConfig.remove("agreementTitleLightColor");
                    authViewConfig.remove("agreementTitleDarkColor");
                    authViewConfig.remove("agreementDescriptionLightColor");
                    authViewConfig.remove("agreementDescriptionDarkColor");
                    authViewConfig.remove("linkLightColor");
                    authViewConfig.remove("linkDarkColor");
                    authViewConfig.remove("allowButtonLightConfig");
                    authViewConfig.remove("allowButtonDarkConfig");
                    authViewConfig.remove("rejectButtonLightConfig");
                    authViewConfig.remove("rejectButtonDarkConfig");
                    // Parses the remaining authorization-view fields. All colors and button
                    // configs are assigned afterwards.
                    FinAppConfig.UIConfig.AuthViewConfig config = JSONObject.parseObject(
                            authViewConfig.toJSONString(),
                            FinAppConfig.UIConfig.AuthViewConfig.class
                    );

                    // Each of the twelve colors is converted only when present, and a missing one
                    // keeps the parsed object's value.
                    if(authViewClone.containsKey("appletNameLightColor")) {
                        config.appletNameLightColor = MopUtils.transformStringToColor(authViewClone, "appletNameLightColor");
                    }
                    if(authViewClone.containsKey("appletNameDarkColor")) {
                        config.appletNameDarkColor = MopUtils.transformStringToColor(authViewClone, "appletNameDarkColor");
                    }
                    if(authViewClone.containsKey("authorizeTitleLightColor")) {
                        config.authorizeTitleLightColor = MopUtils.transformStringToColor(authViewClone, "authorizeTitleLightColor");
                    }
                    if(authViewClone.containsKey("authorizeTitleDarkColor")) {
                        config.authorizeTitleDarkColor = MopUtils.transformStringToColor(authViewClone, "authorizeTitleDarkColor");
                    }
                    if(authViewClone.containsKey("authorizeDescriptionLightColor")) {
                        config.authorizeDescriptionLightColor = MopUtils.transformStringToColor(authViewClone, "authorizeDescriptionLightColor");
                    }
                    if(authViewClone.containsKey("authorizeDescriptionDarkColor")) {
                        config.authorizeDescriptionDarkColor = MopUtils.transformStringToColor(authViewClone, "authorizeDescriptionDarkColor");
                    }
                    if(authViewClone.containsKey("agreementTitleLightColor")) {
                        config.agreementTitleLightColor = MopUtils.transformStringToColor(authViewClone, "agreementTitleLightColor");
                    }
                    if(authViewClone.containsKey("agreementTitleDarkColor")) {
                        config.agreementTitleDarkColor = MopUtils.transformStringToColor(authViewClone, "agreementTitleDarkColor");
                    }
                    if(authViewClone.containsKey("agreementDescriptionLightColor")) {
                        config.agreementDescriptionLightColor = MopUtils.transformStringToColor(authViewClone, "agreementDescriptionLightColor");
                    }
                    if(authViewClone.containsKey("agreementDescriptionDarkColor")) {
                        config.agreementDescriptionDarkColor = MopUtils.transformStringToColor(authViewClone, "agreementDescriptionDarkColor");
                    }
                    if(authViewClone.containsKey("linkLightColor")) {
                        config.linkLightColor = MopUtils.transformStringToColor(authViewClone, "linkLightColor");
                    }
                    if(authViewClone.containsKey("linkDarkColor")) {
                        config.linkDarkColor = MopUtils.transformStringToColor(authViewClone, "linkDarkColor");
                    }

                    // Each button object is converted by changeAuthViewConfig, which is given
                    // authViewClone because authViewConfig no longer holds these keys. containsKey
                    // is checked first, since that method expects the key to exist.
                    if(authViewClone.containsKey("allowButtonLightConfig")) {
                        config.allowButtonLightConfig = changeAuthViewConfig(authViewClone, "allowButtonLightConfig");
                    }
                    if(authViewClone.containsKey("allowButtonDarkConfig")) {
                        config.allowButtonDarkConfig = changeAuthViewConfig(authViewClone, "allowButtonDarkConfig");
                    }
                    if(authViewClone.containsKey("rejectButtonLightConfig")) {
                        config.rejectButtonLightConfig = changeAuthViewConfig(authViewClone, "rejectButtonLightConfig");
                    }
                    if(authViewClone.containsKey("rejectButtonDarkConfig")) {
                        config.rejectButtonDarkConfig = changeAuthViewConfig(authViewClone, "rejectButtonDarkConfig");
                    }

                    //配置
                    finUIConfig.setAuthViewConfig(config);
                }

                // The logo config has only two color keys to convert. The rest of its fields come
                // straight from the parse.
                if(clone.containsKey("moreMenuLogoConfig")) {
                    JSONObject moreMenuLogoConfig = clone.getJSONObject("moreMenuLogoConfig");
                    JSONObject moreMenuLogoClone = moreMenuLogoConfig.clone();
                    moreMenuLogoConfig.remove("borderColor");
                    moreMenuLogoConfig.remove("backgroundColor");
                    FinAppConfig.UIConfig.ImageViewConfig config = JSONObject.parseObject(
                            moreMenuLogoConfig.toJSONString(),
                            FinAppConfig.UIConfig.ImageViewConfig.class
                    );

                    // Both colors are converted from moreMenuLogoClone after parsing, and an
                    // absent key leaves the parsed value.
                    if(moreMenuLogoClone.containsKey("borderColor")) {
                        config.borderColor = MopUtils.transformStringToColor(moreMenuLogoClone, "borderColor");
                    }
                    if(moreMenuLogoClone.containsKey("backgroundColor")) {
                        config.backgroundColor = MopUtils.transformStringToColor(moreMenuLogoClone, "backgroundColor");
                    }
                    // Attached only when moreMenuLogoConfig was present in uiConfig.
                    finUIConfig.setMoreMenuLogoConfig(config);
                }

                //是否隐藏技术支持
                if(clone.containsKey("hideTechSupport")) {
                    // true swaps in MopLoadingPage as the loading layout, while false or an absent
                    // key leaves the SDK default. This is the only path that sets
                    // loadingLayoutCls, because the raw key was removed earlier.
                    if(clone.getBoolean("hideTechSupport")) {
                        finUIConfig.setLoadingLayoutCls(MopLoadingPage.class);
                    }
                }




                // The builder gets a UIConfig only when the script sent uiConfig. Otherwise its
                // default UI config stays in place.
                finBuilder.setUiConfig(finUIConfig);
            }

            // Only enabling is expressed here, so false never explicitly disables debug mode.
            if (appletDebugMode) {
                // 启用小程序调试模式
                finBuilder.setAppletDebugMode(FinAppConfig.AppletDebugMode.appletDebugModeEnable);
            }

            // "en" selects English, while "zh" and any other string select Chinese. An absent key
            // leaves the builder's locale untouched.
            if(locale != null) {
                // 设置语言环境，en 为英文，其余为中文
                switch (locale) {
                    case "zh":
                        finBuilder.setLocale(Locale.CHINESE);
                        break;
                    case "en":
                        finBuilder.setLocale(Locale.ENGLISH);
                        break;
                    default:
                        finBuilder.setLocale(Locale.CHINESE);
                }
            }

            //配置多账户
            //====-===========================FinStoreConfig========================================\\
            List<FinStoreConfig> finStoreConfigsList = new ArrayList<>();
            // The list is created and later set on the builder even without finStoreConfigs, so
            // the builder always receives a list, which may be empty.
            if(finStoreConfigs != null) {
                // Each element becomes one FinStoreConfig, in array order. A null element makes
                // the getString call below throw, which ends in the catch block.
                for(int i=0; i<finStoreConfigs.size(); i++) {
                    JSONObject config = finStoreConfigs.getJSONObject(i);
                    //sdkKey
                    String sdkKey = config.getString("sdkKey");

                    //sdkSecret
                    String sdkSecret = config.getString("sdkSecret");

                    //apiServer
                    final String apiServer = config.getString("apiServer");

                    //apmServer，未设置时使用apiServer
                    String apmServer = config.getString("apmServer");
                    // apmServer falls back to apiServer whenever MopUtils.isNULL reports it as
                    // missing. For example, {"apiServer":"A"} yields apmServer "A".
                    apmServer = MopUtils.isNULL(apmServer) ? apiServer : apmServer;

                    //apiPrefix
                    String apiPrefix = "/api/v1/mop/";

                    //fingerprint
                    String fingerprint = config.getString("fingerprint");
                    // A missing fingerprint is replaced by the default before the store config is
                    // built.
                    fingerprint = MopUtils.isNULL(fingerprint) ? "" : fingerprint;

                    //cryptType
                    String cryptType = config.getString("cryptType");
                    // A missing cryptType defaults to "MD5".
                    cryptType = MopUtils.isNULL(cryptType) ? "MD5" : cryptType;

                    //encryptServerData
                    Boolean encryptServerData = config.getBoolean("encryptServerData");
                    // encryptServerData defaults to false and enablePreloadFramework defaults to
                    // true when absent. The Boolean values are unboxed when passed to the
                    // constructor.
                    encryptServerData =  MopUtils.isNULL(encryptServerData) ? false : encryptServerData;

                    //enablePreloadFramework
                    Boolean enablePreloadFramework = config.getBoolean("enablePreloadFramework");
                    // This default is the opposite of encryptServerData's, so omitting the key
                    // enables preloading.
                    enablePreloadFramework = MopUtils.isNULL(enablePreloadFramework) ? true : enablePreloadFramework;

                    //final
                    FinStoreConfig finStoreConfig = new FinStoreConfig
                    (
                        sdkKey, sdkSecret, apiServer, apmServer,
                        apiPrefix, fingerprint, cryptType, encryptServerData, enablePreloadFramework
                    );

                    //添加到多账户中
                    finStoreConfigsList.add(finStoreConfig);
                }
            }


            //配置完成，进行设置
            finBuilder.setFinStoreConfigs(finStoreConfigsList);

            //build
            FinAppConfig finAppConfig = finBuilder.build();

            //====-===========================FinStoreConfig========================================\\
            FinAppClient.INSTANCE.init(getApplication(), finAppConfig, new FinCallback<Object>() {
                // The SDK's result object is passed to the script unchanged. A null onSuccess
                // simply means nothing is notified.
                @Override
                public void onSuccess(Object result) {
                    if (onSuccess != null) {
                        onSuccess.invoke(result);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    // Builds an error payload such as {code: 1001, msg: "..."}, in which code is
                    // the SDK's integer. The catch path below uses the string "error" instead.
                    JSONObject res = new JSONObject();
                    res.put("code", code);
                    res.put("msg", msg);

                    if (onFail != null) {
                        onFail.invoke(res);
                    }
                }

                // Progress reports are ignored, so the script only hears about the final outcome.
                @Override
                public void onProgress(int progress, String timeRemaining) {
                }
            });
            // true only means the config was built and init was called without throwing. Whether
            // startup succeeded is reported later through the callbacks.
            return true;
        }catch (Exception e) {
            // Every exception from the try block lands here, including parse failures, failed
            // casts and the null cases noted above. init is then never called and onSuccess never
            // fires.
            JSONObject res = new JSONObject();
            res.put("code", "error");
            res.put("msg", "初始化参数异常");
            if(onFail != null) {
                // invokeAndKeepAlive is used here, whereas the SDK callbacks above call invoke.
                onFail.invokeAndKeepAlive(res);
            }
            // false tells the direct caller that the configuration was rejected before the SDK was
            // started.
            return false;
        }
    }

    /**
     * Converts one authorization button object, using the same strip, parse and patch steps as the
     * other nested configs. key must exist in authViewConfig, because an absent key gives null and
     * the clone call below would throw.
     */
    private FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig changeAuthViewConfig(
            JSONObject authViewConfig,
            String key
    ) {

        JSONObject buttonConfig = authViewConfig.getJSONObject(key);
        // The clone keeps the six color strings, because they are removed from buttonConfig before
        // parsing.
        JSONObject buttonClone = buttonConfig.clone();
        buttonConfig.remove("normalBackgroundColor");
        buttonConfig.remove("pressedBackgroundColor");
        buttonConfig.remove("normalBorderColor");
        buttonConfig.remove("pressedBorderColor");
        buttonConfig.remove("normalTextColor");
        buttonConfig.remove("pressedTextColor");

        // The parsed button holds every field except the six colors, which are assigned below.
        FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig config = JSONObject.parseObject(
                buttonConfig.toJSONString(),
                FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig.class
        );

        // Each normal-state or pressed-state color is converted only when present, so a missing
        // one keeps the parsed object's value.
        if(buttonClone.containsKey("normalBackgroundColor")) {
            config.normalBackgroundColor = MopUtils.transformStringToColor(buttonClone, "normalBackgroundColor");
        }
        if(buttonClone.containsKey("pressedBackgroundColor")) {
            config.pressedBackgroundColor = MopUtils.transformStringToColor(buttonClone, "pressedBackgroundColor");
        }
        if(buttonClone.containsKey("normalBorderColor")) {
            config.normalBorderColor = MopUtils.transformStringToColor(buttonClone, "normalBorderColor");
        }
        if(buttonClone.containsKey("pressedBorderColor")) {
            config.pressedBorderColor = MopUtils.transformStringToColor(buttonClone, "pressedBorderColor");
        }
        if(buttonClone.containsKey("normalTextColor")) {
            config.normalTextColor = MopUtils.transformStringToColor(buttonClone, "normalTextColor");
        }
        if(buttonClone.containsKey("pressedTextColor")) {
            config.pressedTextColor = MopUtils.transformStringToColor(buttonClone, "pressedTextColor");
        }

        // Returns a new button config on each call. The caller stores it on the light or dark slot
        // of the allow or reject button.
        return config;
    }

}
