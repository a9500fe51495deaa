/*
 * Receives the Honor push token, stores it under PREFS_KEY_HONOR_TOKEN and passes it to
 * uploadPushToken with brand "honor"; failures are only logged.
 */
package uts.sdk.modules.meijuBroadcast

import com.hihonor.push.sdk.HonorPushCallback

import io.dcloud.uts.console

/** 荣耀 Token 回调：保存 token 并走统一上报接口。 */
class HonorTokenCb : HonorPushCallback<String> {
  override fun onSuccess(token: String) {
    if (token.length == 0) {
      console.log("xjyf honor token empty")
      return
    }
    // A failed save is logged, but the upload still runs.
    try {
      prefs().edit().putString(PREFS_KEY_HONOR_TOKEN, token).apply()
    } catch (e: Throwable) {
      console.log("xjyf save honor token error " + e)
    }
    uploadPushToken(token, "honor", "honor_push")
  }

  override fun onFailure(errCode: Int, errText: String) {
    console.log("xjyf honor token fail code=" + errCode + " msg=" + errText)
  }
}
