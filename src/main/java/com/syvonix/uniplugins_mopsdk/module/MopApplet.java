/*
 * Connects uni-app JavaScript calls to the applet SDK. Each public method reads a fastjson object
 * or plain arguments, builds an SDK request or calls the API object from getApi() or the
 * FinAppClient and FinAppProcessClient managers, and sends results back through UniJSCallback
 * handles. The two open methods map string options onto request enums, fall back to defaults for
 * unknown names, and set a transition animation on the API object before starting. Input that
 * throws while a request is being built is caught and reported to the failure callback as a
 * parameter error ("参数错误") with code -1. Only the two open methods use one-shot invoke, and only
 * for success and failure; every other callback goes through invokeAndKeepAlive, so the same JS
 * function can be fired repeatedly.
 */
package com.syvonix.uniplugins_mopsdk.module;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvonix.lib.applet.anim.SlideFromBottomToTopAnim;
import com.syvonix.lib.applet.anim.SlideFromLeftToRightAnim;
import com.syvonix.lib.applet.anim.SlideFromRightToLeftAnim;
import com.syvonix.lib.applet.anim.SlideFromTopToBottomAnim;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.AppletDownLoadInfo;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleObserver;
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest;
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest;
import com.syvonix.lib.applet.sdk.model.AppletStatus;
import com.syvonix.lib.applet.sdk.model.FetchBindAppletRequest;
import com.syvonix.lib.applet.sdk.model.FetchBindAppletResponse;
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest;
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse;
import com.syvonix.uniplugins_mopsdk.MopSdkModule;
import com.syvonix.uniplugins_mopsdk.module.base.MopBase;
import com.syvonix.uniplugins_mopsdk.module.utils.MopUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declares no fields of its own. Every operation reaches the SDK through getApi() from MopBase or
 * through the FinAppClient and FinAppProcessClient singletons, so calls need no set-up order
 * within this class.
 */
public class MopApplet extends MopBase {
    public MopApplet(MopSdkModule mopSdkModule) {
        super(mopSdkModule);
    }

    /**
     * 设置应用生命周期的回调监听
     * setAppletLifecycleCallback
     * @param onInitCompletion 小程序初始化完成回调
     * @param onOpen 小程序打开回调
     * @param onOpenFailure 小程序打开失败回调
     * @param onInActive 小程序前后台切换到后台回调
     * @param onActive 小程序前后台切换到前台回调
     * @param onClose 小程序关闭回调
     * @param onDestory 小程序销毁回调
     */
    public void setAppletLifecycleCallback(final UniJSCallback onInitCompletion, final UniJSCallback onOpen, final UniJSCallback onOpenFailure, final UniJSCallback onInActive, final UniJSCallback onActive, final UniJSCallback onClose, final UniJSCallback onDestory) {
        // Registers one observer that captures all seven JS callbacks. Any of them may be null,
        // and a null one is skipped. Each uses invokeAndKeepAlive so the same JS function keeps
        // receiving events, for example onOpen firing again each time another applet opens.
        getApi().setAppletLifecycleObserver(new IAppletLifecycleObserver() {
            @Override
            public void onInitCompletion(String appId) {
                // Every handler builds a fresh JSONObject carrying the appId. Only onOpenFailure
                // adds a second field, errorMsg.
                JSONObject info = new JSONObject();
                info.put("appId", appId);
                if (onInitCompletion != null) {
                    onInitCompletion.invokeAndKeepAlive(info);
                }
            }

            @Override
            public void onOpen(String appId) {
                JSONObject info = new JSONObject();
                info.put("appId", appId);
                if (onOpen != null) {
                    onOpen.invokeAndKeepAlive(info);
                }
            }

            @Override
            public void onOpenFailure(String appId, String errorMsg) {
                JSONObject info = new JSONObject();
                info.put("appId", appId);
                info.put("errorMsg", errorMsg);
                if (onOpenFailure != null) {
                    onOpenFailure.invokeAndKeepAlive(info);
                }
            }

            @Override
            public void onInActive(String appId) {
                JSONObject info = new JSONObject();
                info.put("appId", appId);
                if (onInActive != null) {
                    onInActive.invokeAndKeepAlive(info);
                }
            }

            @Override
            public void onActive(String appId) {
                JSONObject info = new JSONObject();
                info.put("appId", appId);
                if (onActive != null) {
                    onActive.invokeAndKeepAlive(info);
                }
            }

            @Override
            public void onClose(String appId) {
                JSONObject info = new JSONObject();
                info.put("appId", appId);
                if (onClose != null) {
                    onClose.invokeAndKeepAlive(info);
                }
            }

            // The SDK event is onDestroy, while the JS-side parameter is spelled onDestory; the
            // two are wired to each other here.
            @Override
            public void onDestroy(String appId) {
                JSONObject info = new JSONObject();
                info.put("appId", appId);
                if (onDestory != null) {
                    onDestory.invokeAndKeepAlive(info);
                }
            }
        });
    }

    /**
     * @param appletData 跳转小程序的必传参数,appId和apiServer必传
     * @param onSuccess  打开小程序成功回调
     * @param onFail     打开小程序失败回调
     * @param onProgress 打开小程序进度回调
     */
    public void openApplet(final JSONObject appletData, final UniJSCallback onSuccess, final UniJSCallback onFail, final UniJSCallback onProgress) {
        // Everything from reading fields to calling startApplet sits in this try. A null
        // appletData, or any throw while building the request, ends in the catch below as a
        // parameter error instead of propagating to the bridge.
        try {
            // fastjson getters return null for absent keys. Each optional field below is therefore
            // null-checked and left at the request's own default when missing. apiServer and appId
            // go straight into fromAppId whatever their value.
            String apiServer = appletData.getString("apiServer");
            String appId = appletData.getString("appId");
            String appTitle = appletData.getString("appTitle");
            String appAvatar = appletData.getString("appAvatar");
            JSONObject jsonObject = appletData.getJSONObject("startParams");
            String processMode = appletData.getString("processMode");
            String taskMode = appletData.getString("taskMode");
            JSONArray schemesArr = appletData.getJSONArray("schemes");
            Boolean hideMiniProgramCloseButton = appletData.getBoolean("hideMiniProgramCloseButton");
            Boolean hideMiniProgramMoreButton = appletData.getBoolean("hideMiniProgramMoreButton");
            Integer sequence = appletData.getInteger("sequence");
            Integer from = appletData.getInteger("from");
            String anim = appletData.getString("anim");
            String reLaunchMode = appletData.getString("reLaunchMode");
            RemoteFinAppletRequest finAppletRequest = IFinAppletRequest.Companion.fromAppId(apiServer, appId);
            if (appTitle != null) {
                finAppletRequest.setAppTitle(appTitle);
            }
            if (appAvatar != null) {
                finAppletRequest.setAppAvatar(appAvatar);
            }
            // If startParams is absent, jsonObject is null and getString throws. This inner catch
            // swallows that, so the launch continues with no start params. If startParams exists
            // but lacks path or query, the map still gets that key with a null value.
            try {//防止异常
                String path = jsonObject.getString("path");
                String query = jsonObject.getString("query");
                Map<String, String> startParams = new HashMap<>();
                startParams.put("path", path);
                startParams.put("query", query);
                finAppletRequest.setStartParams(startParams);
            } catch (Exception e) {

            }
            // Elements are turned into strings with toString, so ["a", 1] becomes {"a", "1"}. A
            // null element throws in toString and ends in the outer catch as a parameter error.
            if (schemesArr != null) {
                List<String> list = new ArrayList<>();
                for (Object obj : schemesArr) {
                    list.add(obj.toString());
                }
                finAppletRequest.setSchemes(list.toArray(new String[0]));
            }
            // Only the exact string "SINGLE" selects the single-process mode. Any other value,
            // such as "single" or "MULTI", selects MULTI. An absent key sets nothing.
            if (processMode != null) {
                switch (processMode) {
                    case "SINGLE":
                        finAppletRequest.setProcessMode(IFinAppletRequest.ProcessMode.SINGLE);
                        break;
                    default:
                        finAppletRequest.setProcessMode(IFinAppletRequest.ProcessMode.MULTI);
                        break;
                }
            }
            // Same rule as processMode: exact "SINGLE" gives TaskMode.SINGLE, every other non-null
            // string gives MULTI.
            if (taskMode != null) {
                switch (taskMode) {
                    case "SINGLE":
                        finAppletRequest.setTaskMode(IFinAppletRequest.TaskMode.SINGLE);
                        break;
                    default:
                        finAppletRequest.setTaskMode(IFinAppletRequest.TaskMode.MULTI);
                        break;
                }

            }
            if (hideMiniProgramCloseButton != null) {
                finAppletRequest.setHideMiniProgramCloseButton(hideMiniProgramCloseButton);
            }
            if (hideMiniProgramMoreButton != null) {
                finAppletRequest.setHideMiniProgramMoreButton(hideMiniProgramMoreButton);

            }
            if (sequence != null) {
                finAppletRequest.setSequence(sequence);
            }
            // Removes the two keys from the appletData object itself. Nothing above reads them, so
            // the request being built is unchanged by this.
            appletData.remove("offlineLibraryPath");
            appletData.remove("offlineFrameworkZipPath");
            if(from != null){
                finAppletRequest.setFrom(from);
            }
            // The animation is set on the API object, not on the request. Both open methods set it
            // on every call, so a missing or unknown name (e.g. "Fade") sets RightToLeft rather
            // than keeping whatever the previous launch chose.
            if(anim != null){
                switch (anim){
                    case "LeftToRight":
                        getApi().setActivityTransitionAnim(SlideFromLeftToRightAnim.INSTANCE);
                        break;
                    case "RightToLeft":
                        getApi().setActivityTransitionAnim(SlideFromRightToLeftAnim.INSTANCE);
                        break;
                    case "BottomToTop":
                        getApi().setActivityTransitionAnim(SlideFromBottomToTopAnim.INSTANCE);
                        break;
                    case "TopToBottom":
                        getApi().setActivityTransitionAnim(SlideFromTopToBottomAnim.INSTANCE);
                        break;
                    default:
                        getApi().setActivityTransitionAnim(SlideFromRightToLeftAnim.INSTANCE);
                        break;
                }
            }else{
                getApi().setActivityTransitionAnim(SlideFromRightToLeftAnim.INSTANCE);
            }
            // The four names map one-to-one onto ReLaunchMode. An unknown string, e.g. "always" in
            // lower case, becomes PARAMS_EXIST. A missing key sets no mode at all.
            if(reLaunchMode != null){
                switch (reLaunchMode) {
                    case "NEVER":
                        finAppletRequest.setReLaunchMode(IFinAppletRequest.ReLaunchMode.NEVER);
                        break;
                    case "PARAMS_EXIST":
                        finAppletRequest.setReLaunchMode(IFinAppletRequest.ReLaunchMode.PARAMS_EXIST);
                        break;
                    case "ONLY_PARAMS_DIFF":
                        finAppletRequest.setReLaunchMode(IFinAppletRequest.ReLaunchMode.ONLY_PARAMS_DIFF);
                        break;
                    case "ALWAYS":
                        finAppletRequest.setReLaunchMode(IFinAppletRequest.ReLaunchMode.ALWAYS);
                        break;
                    default:
                        finAppletRequest.setReLaunchMode(IFinAppletRequest.ReLaunchMode.PARAMS_EXIST);
                        break;
                }
            }
            // Launches with getContext(). The SDK reports back through the three methods below.
            getApi().startApplet(getContext(), finAppletRequest, new FinCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    JSONObject info = new JSONObject();
                    info.put("code", s);
                    info.put("message", "打开成功");
                    if (onSuccess != null) {
                        onSuccess.invoke(info);
                    }
                }

                @Override
                public void onError(final int i, String s) {
                    JSONObject info = new JSONObject();
                    info.put("code", i);
                    info.put("message", s);
                    if (onFail != null) {
                        onFail.invoke(info);
                    }
                }

                @Override
                public void onProgress(final int i, String s) {
                    JSONObject info = new JSONObject();
                    info.put("code", i);
                    info.put("message", s);
                    if (onProgress != null) {
                        onProgress.invokeAndKeepAlive(info);
                    }
                }
            });
        } catch (Exception e) {
            // Here code is the string "-1", whereas SDK errors above put the int they receive.
            if (onFail != null) {
                JSONObject info = new JSONObject();
                info.put("code", "-1");
                info.put("message", "参数错误");
                onFail.invoke(info);
            }
        }
    }

    /**
     * 通过二维码打开小程序
     *
     * @param object     qrCode字段必传
     */
    public void openAppletByQrcode(final JSONObject object, final UniJSCallback onSuccess, final UniJSCallback onFail, final UniJSCallback onProgress) {
        // Follows the same option mapping as openApplet, starting from a QR-code request instead
        // of apiServer and appId. It reads no startParams or sequence, removes no keys from the
        // input, and launches with getApplication() instead of getContext().
        try {
            String qrCode = object.getString("qrCode");
            String appTitle = object.getString("appTitle");
            String appAvatar = object.getString("appAvatar");
            String processMode = object.getString("processMode");
            String taskMode = object.getString("taskMode");
            JSONArray schemesArr = object.getJSONArray("schemes");
            Boolean hideMiniProgramCloseButton = object.getBoolean("hideMiniProgramCloseButton");
            Boolean hideMiniProgramMoreButton = object.getBoolean("hideMiniProgramMoreButton");
            Integer from = object.getInteger("from");
            String anim = object.getString("anim");
            String reLaunchMode = object.getString("reLaunchMode");
            // qrCode is passed to fromQrCode as read, even when the key is absent and the value is
            // null.
            QrCodeFinAppletRequest request = IFinAppletRequest.Companion.fromQrCode(qrCode);
            if (appTitle != null) {
                request.setAppTitle(appTitle);
            }
            if (appAvatar != null) {
                request.setAppAvatar(appAvatar);
            }
            if (schemesArr != null) {
                List<String> list = new ArrayList<>();
                for (Object obj : schemesArr) {
                    list.add(obj.toString());
                }
                request.setSchemes(list.toArray(new String[0]));
            }
            if (processMode != null) {
                switch (processMode) {
                    case "SINGLE":
                        request.setProcessMode(IFinAppletRequest.ProcessMode.SINGLE);
                        break;
                    default:
                        request.setProcessMode(IFinAppletRequest.ProcessMode.MULTI);
                        break;
                }
            }
            if (taskMode != null) {
                switch (taskMode) {
                    case "SINGLE":
                        request.setTaskMode(IFinAppletRequest.TaskMode.SINGLE);
                        break;
                    default:
                        request.setTaskMode(IFinAppletRequest.TaskMode.MULTI);
                        break;
                }

            }
            if (hideMiniProgramCloseButton != null) {
                request.setHideMiniProgramCloseButton(hideMiniProgramCloseButton);
            }
            if (hideMiniProgramMoreButton != null) {
                request.setHideMiniProgramMoreButton(hideMiniProgramMoreButton);

            }
            if (from != null) {
                request.setFrom(from);
            }
            // Uses the same animation fallback as openApplet, so this call also resets the
            // API-wide animation.
            if(anim != null){
                switch (anim){
                    case "LeftToRight":
                        getApi().setActivityTransitionAnim(SlideFromLeftToRightAnim.INSTANCE);
                        break;
                    case "RightToLeft":
                        getApi().setActivityTransitionAnim(SlideFromRightToLeftAnim.INSTANCE);
                        break;
                    case "BottomToTop":
                        getApi().setActivityTransitionAnim(SlideFromBottomToTopAnim.INSTANCE);
                        break;
                    case "TopToBottom":
                        getApi().setActivityTransitionAnim(SlideFromTopToBottomAnim.INSTANCE);
                        break;
                    default:
                        getApi().setActivityTransitionAnim(SlideFromRightToLeftAnim.INSTANCE);
                        break;
                }
            }else{
                getApi().setActivityTransitionAnim(SlideFromRightToLeftAnim.INSTANCE);
            }
            // Same ReLaunchMode mapping and PARAMS_EXIST fallback as openApplet.
            if(reLaunchMode != null){
                switch (reLaunchMode) {
                    case "NEVER":
                        request.setReLaunchMode(IFinAppletRequest.ReLaunchMode.NEVER);
                        break;
                    case "PARAMS_EXIST":
                        request.setReLaunchMode(IFinAppletRequest.ReLaunchMode.PARAMS_EXIST);
                        break;
                    case "ONLY_PARAMS_DIFF":
                        request.setReLaunchMode(IFinAppletRequest.ReLaunchMode.ONLY_PARAMS_DIFF);
                        break;
                    case "ALWAYS":
                        request.setReLaunchMode(IFinAppletRequest.ReLaunchMode.ALWAYS);
                        break;
                    default:
                        request.setReLaunchMode(IFinAppletRequest.ReLaunchMode.PARAMS_EXIST);
                        break;
                }
            }
            getApi().startApplet(getApplication(), request, new FinCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    // Unlike openApplet, success here reports only code and no message.
                    JSONObject info = new JSONObject();
                    info.put("code", s);
                    if (onSuccess != null) {
                        onSuccess.invoke(info);
                    }
                }

                @Override
                public void onError(final int i, String s) {
                    JSONObject info = new JSONObject();
                    info.put("code", i);
                    info.put("message", s);
                    if (onFail != null) {
                        onFail.invoke(info);
                    }

                }

                @Override
                public void onProgress(final int i, String s) {
                    JSONObject info = new JSONObject();
                    info.put("code", i);
                    info.put("message", s);
                    if (onProgress != null) {
                        onProgress.invokeAndKeepAlive(info);
                    }
                }
            });
        } catch (Exception e) {
            if (onFail != null) {
                JSONObject info = new JSONObject();
                // Same string "-1" code and "参数错误" message as openApplet's catch.
                info.put("code", "-1");
                info.put("message", "参数错误");
                onFail.invoke(info);
            }
        }
    }

    /**
     * 搜索小程序
     */
    public void searchApplets(final JSONObject searchData, final UniJSCallback onSuccess, final UniJSCallback onFail, final UniJSCallback onProgress) {
        // Both fields are read inside the try. A null searchData throws here and is reported as a
        // parameter error. Missing keys are passed to SearchAppletRequest as null.
        try {
            SearchAppletRequest request = new SearchAppletRequest(searchData.getString("apiServer"), searchData.getString("text"));
            getApi().searchApplet(request, new FinCallback<SearchAppletResponse>() {
                @Override
                public void onSuccess(SearchAppletResponse searchAppletResponse) {
                    // The SDK response object is handed to the bridge as it is, with no conversion
                    // into JSONObject.
                    onSuccess.invokeAndKeepAlive(searchAppletResponse);
                }

                @Override
                public void onError(int i, String s) {
                    if (onFail != null) {
                        JSONObject info = new JSONObject();
                        info.put("code", i);
                        info.put("message", s);
                        onFail.invokeAndKeepAlive(info);
                    }
                }

                @Override
                public void onProgress(int i, String s) {
                    if (onProgress != null) {
                        JSONObject info = new JSONObject();
                        info.put("code", i);
                        info.put("message", s);
                        onProgress.invokeAndKeepAlive(info);
                    }
                }
            });
        } catch (Exception e) {
            // Unlike the open methods, the code here is the int -1.
            if (onFail != null) {
                JSONObject info = new JSONObject();
                info.put("code", -1);
                info.put("message", "参数错误");
                onFail.invokeAndKeepAlive(info);
            }
        }
    }
    /**
     * Downloads the applets listed under appIds from apiServer via the main-process applet
     * manager, and returns the SDK's list of download infos.
     */
    public void downloadApplets(final JSONObject data, final UniJSCallback onSuccess, final UniJSCallback onError){
        try{
            JSONArray appIds = data.getJSONArray("appIds");
            String apiServer = data.getString("apiServer");
            // Defaults to false. It is replaced only when the isBatchDownloadApplets key exists,
            // and that value is passed to the SDK as its boolean flag.
            Boolean clientReDown = false;
            if(data.containsKey("isBatchDownloadApplets")){
                clientReDown = data.getBoolean("isBatchDownloadApplets");
            }
            List<String> list = new ArrayList<>();
            for(int i = 0;i < appIds.size(); i++){
                // Each entry is cast to String, so an id given as a number, e.g. [123], throws
                // ClassCastException. A missing appIds throws on size(). Both are reported as a
                // parameter error.
                list.add((String) appIds.get(i));
            }
            FinAppClient.INSTANCE.getAppletApiManager().downloadApplets(getContext(), apiServer, list, clientReDown, new FinSimpleCallback<List<AppletDownLoadInfo>>() {
                @Override
                public void onError(int i, String s) {
                    // The reported code is always -1. The SDK's own code i is dropped, and only
                    // its message is kept.
                    if (onError != null) {
                        JSONObject info = new JSONObject();
                        info.put("code", -1);
                        info.put("message", s);
                        onError.invokeAndKeepAlive(info);
                    }
                }

                @Override
                public void onSuccess(List<AppletDownLoadInfo> list) {
                    onSuccess.invokeAndKeepAlive(list);
                }
            });
        }catch (Exception e){
            if (onError != null) {
                JSONObject info = new JSONObject();
                info.put("code", -1);
                info.put("message", "参数错误");
                onError.invokeAndKeepAlive(info);
            }
        }
    }
    /**
     * Fetches a page of applets bound to appClass on apiServer, filtered by status, and returns
     * the SDK response object unchanged.
     */
    public void getBindApplets(final JSONObject data, final UniJSCallback onSuccess, final UniJSCallback onError){
        try{
            String apiServer = data.getString("apiServer");
            String appClass = data.getString("appClass");
            Boolean containForbidden = false;
            // containForbidden stays false unless the key is present, in which case its value is
            // used.
            if(data.containsKey("containForbidden")){
                containForbidden = data.getBoolean("containForbidden");
            }
            Integer pageNo = data.getInteger("pageNo");
            Integer pageSize = data.getInteger("pageSize");
            Integer appStatus = data.getInteger("appStatus");
            // Numeric status maps 1 to LISTED, 2 to DELISTED and 3 to UNLISTED. Any other number,
            // e.g. 0 or 4, and a missing key both keep ALL.
            AppletStatus appletStatus = AppletStatus.ALL;
            if(appStatus !=null ){
                switch (appStatus){
                    case 1:
                        appletStatus = AppletStatus.LISTED;
                        break;
                    case 2:
                        appletStatus = AppletStatus.DELISTED;
                        break;
                    case 3:
                        appletStatus = AppletStatus.UNLISTED;
                        break;
                }
            }
            // Missing paging values default to page 1 and size 20. For example, {pageSize: 50}
            // requests page 1 with 50 items.
            FetchBindAppletRequest request = new FetchBindAppletRequest(apiServer, appClass, appletStatus, containForbidden, pageNo != null ? pageNo:1, pageSize != null ? pageSize : 20);
            FinAppClient.INSTANCE.getAppletApiManager().getBindApplets(request, new FinSimpleCallback<FetchBindAppletResponse>() {
                @Override
                public void onError(int i, String s) {
                    if (onError != null) {
                        JSONObject info = new JSONObject();
                        // As in downloadApplets, SDK errors are reported with code -1 and only the
                        // SDK message.
                        info.put("code", -1);
                        info.put("message", s);
                        onError.invokeAndKeepAlive(info);
                    }
                }

                @Override
                public void onSuccess(FetchBindAppletResponse fetchBindAppletResponse) {
                    onSuccess.invokeAndKeepAlive(fetchBindAppletResponse);
                }
            });
        }catch (Exception e){
            if (onError != null) {
                JSONObject info = new JSONObject();
                info.put("code", -1);
                info.put("message", "参数错误");
                onError.invokeAndKeepAlive(info);
            }
        }
    }

    /**
     * 截取小程序页面
     * @param appId 必传
     * @param isFullScreen 是否全屏，true为全屏
     */
    public void captureAppletPicture(String appId, Boolean isFullScreen, final UniJSCallback onSuccess, final UniJSCallback onError){
        // Chooses the manager by process. Inside the applet process the process-side client does
        // the capture; otherwise the main client's applet manager does. Both branches report
        // results the same way.
        if(FinAppClient.INSTANCE.isFinAppProcess(getContext())){
            FinAppProcessClient.INSTANCE.getAppletProcessApiManager().captureAppletPicture(appId, isFullScreen, new FinSimpleCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // A null bitmap counts as failure, with code -1 and "获取小程序页面截图失败". A non-null
                    // one is sent as the string from MopUtils.convertBitmapToBase64 under the key
                    // "bitmap".
                    if(bitmap != null){
                        JSONObject info = new JSONObject();
                        info.put("bitmap", MopUtils.convertBitmapToBase64(bitmap));
                        onSuccess.invokeAndKeepAlive(info);
                    }else{
                        if (onError != null) {
                            JSONObject info = new JSONObject();
                            info.put("code", -1);
                            info.put("message", "获取小程序页面截图失败");
                            onError.invokeAndKeepAlive(info);
                        }
                    }

                }

                @Override
                public void onError(int i, String s) {
                    if (onError != null) {
                        JSONObject info = new JSONObject();
                        info.put("code", i);
                        info.put("message", s);
                        onError.invokeAndKeepAlive(info);
                    }
                }
            });
        }else{
            // Main-process path. The null-bitmap and error handling are identical to the branch
            // above.
            FinAppClient.INSTANCE.getAppletApiManager().captureAppletPicture(appId, isFullScreen, new FinSimpleCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    if(bitmap != null){
                        JSONObject info = new JSONObject();
                        info.put("bitmap", MopUtils.convertBitmapToBase64(bitmap));
                        onSuccess.invokeAndKeepAlive(info);
                    }else{
                        if (onError != null) {
                            JSONObject info = new JSONObject();
                            info.put("code", -1);
                            info.put("message", "获取小程序页面截图失败");
                            onError.invokeAndKeepAlive(info);
                        }
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (onError != null) {
                        JSONObject info = new JSONObject();
                        info.put("code", i);
                        info.put("message", s);
                        onError.invokeAndKeepAlive(info);
                    }
                }
            });
        }

    }

    /**
     * 将某个小程序画面拉到最上层，作用同系统的回到该程序
     * @param appId
     */
    public  void moveMiniProgramToFront(String appId){
        // Inside the applet process, looks up that applet's activity and brings its task forward.
        // Outside it, asks the main client's manager to do the same by appId.
        if(FinAppClient.INSTANCE.isFinAppProcess(getContext())){
            // The result is cast to FinAppHomeActivity. When no activity is found for appId it is
            // null, and nothing happens.
            FinAppHomeActivity activity = (FinAppHomeActivity) FinAppProcessClient.INSTANCE.getAppletProcessActivity(appId);
            if (activity != null) {
                activity.moveTaskToFront();
            }
        }else{
            FinAppClient.INSTANCE.getAppletApiManager().moveTaskToFront(appId);
        }
    }

    /**
     * 关闭所有小程序，回到宿主应用
     */
    public void moveAppToFront(){
        // Calls the same closeApplets as the closeApplets method below, closing every open applet
        // so the host app is what remains in front.
        getApi().closeApplets();
    }
    /**
     * 获取当前打开的小程序id
     */
    public void currentAppletId(UniJSCallback onSuccess){
        JSONObject info = new JSONObject();
        // The current id is read once and sent under "appId". When the SDK returns null the JSON
        // holds null for it.
        info.put("appId", getApi().getCurrentAppletId());
        onSuccess.invokeAndKeepAlive(info);
    }

    /**
     * 获取当前小程序信息
     */
    public void currentApplet(UniJSCallback onSuccess){
        // Looks up info for whatever id getCurrentAppletId returns. When getAppletInfo gives null,
        // the callback receives null instead of an object.
        String appId = getApi().getCurrentAppletId();
        FinAppInfo info = getApi().getAppletInfo(appId);
        if(info == null){
            onSuccess.invokeAndKeepAlive(null);
        }else{
            onSuccess.invokeAndKeepAlive(info);
        }
    }

    /**
     * Marked for the uni-app bridge with uiThread = false. The SDK result for that appId is passed
     * to the callback as is.
     */
    @UniJSMethod(uiThread = false)
    public void getUsedApplet(String appId, UniJSCallback onSuccess){
        onSuccess.invokeAndKeepAlive(getApi().getUsedApplet(appId));
    }
    @UniJSMethod(uiThread = false)
    public void getUsedApplets(UniJSCallback onSuccess){
        // Sends the SDK's collection of used applets to the callback unchanged.
        onSuccess.invokeAndKeepAlive(getApi().getUsedApplets());
    }

    @UniJSMethod(uiThread = false)
    public void isUsedApplet(String appId,UniJSCallback onSuccess){
        JSONObject info = new JSONObject();
        // Wraps the SDK's answer for appId under the key "isUse".
        info.put("isUse", getApi().isUsedApplet(appId));
        onSuccess.invokeAndKeepAlive(info);
    }

    /**
     * 关闭指定小程序
     */
    public void closeApplet(String appId) {
        // Delegates to the SDK's closeApplet for one appId. No callback is given, so success or
        // failure is not reported to JS.
        getApi().closeApplet(appId);
    }

    /**
     * 关闭所有小程序
     */
    public void closeApplets() {
        getApi().closeApplets();
    }

    /**
     * 完成指定小程序运行
     */
    public void finishRunningApplet(String appId) {
        // Delegates to finishRunningApplet, which is a separate SDK call from closeApplet above.
        getApi().finishRunningApplet(appId);
    }

    /**
     * 完成所有小程序运行
     */
    public void finishAllRunningApplets() {
        getApi().finishAllRunningApplets();
    }

    /**
     * 移除指定使用过的小程序
     */
    public void clearApplet(String appId) {
        // Removes the applet from the SDK's used-applet records through removeUsedApplet; this
        // method does not call closeApplet.
        getApi().removeUsedApplet(appId);
    }

    /**
     * 移除所有使用过的小程序
     */
    public void clearApplets() {
        // Clears all used-applet records through removeAllUsedApplets, the counterpart of
        // clearApplet for every appId.
        getApi().removeAllUsedApplets();
    }
}
