// Stand-in for the applet SDK's configuration (a mini-program engine, not rebuilt): beans that
// fastjson fills from the page's config object, with the setters and fields that MopInit uses.
package com.syvonix.lib.applet.client

import android.view.Gravity
import android.widget.FrameLayout

import com.syvonix.lib.applet.interfaces.IGetUserProfileHandler
import com.syvonix.lib.applet.interfaces.IPerformanceRecordDelegate
import com.syvonix.lib.applet.interfaces.IShareAppletHandler

import java.util.Locale

class FinAppConfig private constructor(builder: Builder) {
    val shareAppletHandler = builder.shareAppletHandler
    val getUserProfileHandlerClass = builder.getUserProfileHandlerClass
    val performanceRecordDelegate = builder.performanceRecordDelegate
    val apmExtendInfo = builder.apmExtendInfo
    val screenShotPriority = builder.screenShotPriority
    val headerPriority = builder.headerPriority
    val header = builder.header
    val uiConfig = builder.uiConfig
    val appletDebugMode = builder.appletDebugMode
    val locale = builder.locale
    val finStoreConfigs = builder.finStoreConfigs

    enum class AppletDebugMode { appletDebugModeEnable }

    class Builder {
        var shareAppletHandler: Class<out IShareAppletHandler>? = null
        var getUserProfileHandlerClass: Class<out IGetUserProfileHandler>? = null
        var performanceRecordDelegate: Class<out IPerformanceRecordDelegate>? = null
        var apmExtendInfo: Map<String, String>? = null
        var screenShotPriority = FinAppConfigPriority.GLOBAL
        var headerPriority = FinAppConfigPriority.GLOBAL
        var header: Map<String, String>? = null
        var uiConfig: UIConfig? = null
        var appletDebugMode: AppletDebugMode? = null
        var locale: Locale? = null
        var finStoreConfigs: List<FinStoreConfig> = emptyList()

        fun build() = FinAppConfig(this)
    }

    class UIConfig {
        @set:JvmName("setIsHideBackHomePriority")
        var isHideBackHomePriority = FinAppConfigPriority.GLOBAL
        var navigationBarTitleLightColor: Int? = null
        var navigationBarTitleDarkColor: Int? = null
        var navigationBarBackBtnLightColor: Int? = null
        var navigationBarBackBtnDarkColor: Int? = null
        var webViewProgressBarColor: Int? = null
        var navigationBarTitleTextLayoutGravity = Gravity.LEFT
        var capsuleConfig: CapsuleConfig? = null
        var navHomeConfig: NavHomeConfig? = null
        var authViewConfig: AuthViewConfig? = null
        var moreMenuLogoConfig: ImageViewConfig? = null
        var loadingLayoutCls: Class<out FrameLayout>? = null

        class CapsuleConfig {
            @JvmField var capsuleBgLightColor: Int? = null
            @JvmField var capsuleBgDarkColor: Int? = null
            @JvmField var capsuleBorderLightColor: Int? = null
            @JvmField var capsuleBorderDarkColor: Int? = null
        }

        class NavHomeConfig {
            @JvmField var borderLightColor: Int? = null
            @JvmField var borderDarkColor: Int? = null
            @JvmField var bgLightColor: Int? = null
            @JvmField var bgDarkColor: Int? = null
        }

        class ImageViewConfig {
            @JvmField var borderColor: Int? = null
            @JvmField var backgroundColor: Int? = null
        }

        class AuthViewConfig {
            @JvmField var appletNameLightColor: Int? = null
            @JvmField var appletNameDarkColor: Int? = null
            @JvmField var authorizeTitleLightColor: Int? = null
            @JvmField var authorizeTitleDarkColor: Int? = null
            @JvmField var authorizeDescriptionLightColor: Int? = null
            @JvmField var authorizeDescriptionDarkColor: Int? = null
            @JvmField var agreementTitleLightColor: Int? = null
            @JvmField var agreementTitleDarkColor: Int? = null
            @JvmField var agreementDescriptionLightColor: Int? = null
            @JvmField var agreementDescriptionDarkColor: Int? = null
            @JvmField var linkLightColor: Int? = null
            @JvmField var linkDarkColor: Int? = null
            @JvmField var allowButtonLightConfig: AuthButtonConfig? = null
            @JvmField var allowButtonDarkConfig: AuthButtonConfig? = null
            @JvmField var rejectButtonLightConfig: AuthButtonConfig? = null
            @JvmField var rejectButtonDarkConfig: AuthButtonConfig? = null

            class AuthButtonConfig {
                @JvmField var normalBackgroundColor: Int? = null
                @JvmField var pressedBackgroundColor: Int? = null
                @JvmField var normalBorderColor: Int? = null
                @JvmField var pressedBorderColor: Int? = null
                @JvmField var normalTextColor: Int? = null
                @JvmField var pressedTextColor: Int? = null
            }
        }
    }
}
