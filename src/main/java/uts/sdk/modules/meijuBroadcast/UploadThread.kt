/*
 * Uploads a push token on a background thread as an upsert row in PUSH_TOKEN_TABLE, through the
 * Supabase REST endpoint stored in prefs. The constructor captures the token, brand and token
 * type. run reads the URL, key and bound-owner JSON from prefs, skips the upload when config or
 * binding is missing, then builds the row and POSTs it. Every failure ends in a log line rather
 * than an exception leaving the thread.
 */
package uts.sdk.modules.meijuBroadcast

import io.dcloud.uts.console

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/** 后台线程上报推送 token，以 brand+归属主键 为 id 做 upsert。 */
class UploadThread : Thread {
  lateinit var token: String
  lateinit var brand: String
  lateinit var tokenType: String

  constructor(t: String, b: String, tt: String) : super() {
    token = t
    brand = b
    tokenType = tt
  }

  override fun run() {
    try {
      val prefs = prefs()
      // Missing keys read as empty strings, which the checks below treat as not configured.
      val sbUrl = prefs.getString(PREFS_KEY_URL, "")!!
      val sbKey = prefs.getString(PREFS_KEY_KEY, "")!!
      val me = prefs.getString(PREFS_KEY_ME, "")!!
      if (sbUrl.length == 0 || sbKey.length == 0) {
        console.log("xjyf push upload skip: no supabase config")
        return
      }
      var merchantId = ""
      var ownerUserId = ""
      // me holds a JSON object; a parse error leaves both ids empty, so the upload is skipped.
      if (me.length > 0) {
        try {
          val mjo = JSONObject(me)
          merchantId = mjo.optString("id", "")
          ownerUserId = mjo.optString("owner_user_id", "")
        } catch (e: Throwable) {
          console.log("xjyf push upload parse me error " + e)
        }
      }
      // 至少要有 merchantId 或 ownerUserId 才上报
      if (merchantId.length == 0 && ownerUserId.length == 0) {
        console.log("xjyf push upload skip: not bound")
        return
      }
      // id 以 brand+归属主键 唯一
      val idStr = brand + ":" + (if (merchantId.length > 0) merchantId else ownerUserId)
      val jo = JSONObject()
      jo.put("id", idStr)
      jo.put("brand", brand)
      jo.put("token", token)
      jo.put("token_type", tokenType)
      if (ownerUserId.length > 0) jo.put("owner_user_id", ownerUserId)
      if (merchantId.length > 0) jo.put("merchant_id", merchantId)

      val urlStr = sbUrl + "/rest/v1/" + PUSH_TOKEN_TABLE
      val conn = URL(urlStr).openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.setRequestProperty("apikey", sbKey)
      conn.setRequestProperty("Authorization", "Bearer " + sbKey)
      conn.setRequestProperty("Content-Type", "application/json")
      // merge-duplicates asks PostgREST to merge into the existing row on a key conflict, so a
      // re-upload updates the stored token instead of failing.
      conn.setRequestProperty("Prefer", "resolution=merge-duplicates")
      conn.connectTimeout = 8000
      conn.readTimeout = 8000
      conn.doOutput = true
      val bytes = jo.toString().toByteArray(Charsets.UTF_8)
      val os = conn.outputStream
      os.write(bytes)
      os.flush()
      os.close()
      val code = conn.responseCode
      // Any 2xx code counts as success; otherwise the error body is read and logged, falling back
      // to the code alone if reading fails.
      if (code >= 200 && code < 300) {
        console.log("xjyf push token uploaded ok brand=" + brand)
      } else {
        try {
          val errStream = conn.errorStream
          val br = BufferedReader(InputStreamReader(errStream))
          var line = br.readLine()
          val sb = StringBuilder()
          while (line != null) {
            sb.append(line)
            line = br.readLine()
          }
          br.close()
          console.log("xjyf push upload fail " + code + " " + sb)
        } catch (e: Throwable) {
          console.log("xjyf push upload fail " + code)
        }
      }
      conn.disconnect()
    } catch (e: Throwable) {
      console.log("xjyf push upload error " + e)
    }
  }
}
