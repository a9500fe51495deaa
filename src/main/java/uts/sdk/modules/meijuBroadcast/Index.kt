/*
 * Polls a REST table of broadcast events and speaks matching voice clips from the app's assets,
 * and also fetches and uploads vendor push tokens on Huawei and Honor devices. saveBroadcastConfig
 * stores url, key and the identity JSON in one SharedPreferences file. Each call to pollOnce reads
 * that file and the last_seq cursor, filters new events with shouldPlay__1, the ten-minute stale
 * guard and isSilentNow, maps the text to a clip with pickClip__1, and plays it with playSync on
 * the calling thread. startBroadcastService sets native_enabled, arms the repeating alarm and
 * starts BroadcastService; stopBroadcastService clears gRunning and cancels the alarm before it
 * stops the service. The diagnostic functions only read prefs and globals, and they return JSON
 * strings.
 */
package uts.sdk.modules.meijuBroadcast

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager

import com.hihonor.push.sdk.HonorPushClient
import com.huawei.hms.aaid.HmsInstanceId

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.dcloud.uts.substring

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

// 接单播报原生模块：前台服务轮询 broadcast_events，按身份过滤后播放 assets/voice/ 下的 clip。
// 缓存在 SharedPreferences("xjyf_broadcast")：url / key / me / last_seq。

// ---- 厂商推送通道（荣耀/华为）常量与工具 ----
val PREFS_NAME = "xjyf_broadcast"
val PREFS_KEY_URL = "url"
val PREFS_KEY_KEY = "key"
val PREFS_KEY_ME = "me"
val HUAWEI_APP_ID = "YOUR_HUAWEI_APP_ID"
val PUSH_TOKEN_TABLE = "device_push_tokens"
val PREFS_KEY_HW_TOKEN = "hw_push_token"
val PREFS_KEY_HONOR_TOKEN = "honor_push_token"

/**
 * Shared by every playClipSync call and reset before each clip. The polling path uses gPlayer__1
 * instead, so the two paths never share a player object.
 */
var gPlayer: MediaPlayer? = null

/**
 * The `!!` throws if the app context is null, so every helper built on this one throws too.
 */
fun appCtx(): Context = UTSAndroid.getAppContext()!!

/**
 * Uses the same file name as PREFS_NAME__1, so prefs() and prefs__1() read and write one store.
 */
fun prefs(): SharedPreferences = appCtx().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)!!

// 原始品牌串：BRAND 与 MANUFACTURER 任一含 honor → 荣耀；含 huawei → 华为；否则 other。
// 统一小写后再判断。
fun getBrandRaw(): String {
	val b = (Build.BRAND ?: "").toLowerCase()
	val m = (Build.MANUFACTURER ?: "").toLowerCase()
	if (b.indexOf("honor") >= 0 || m.indexOf("honor") >= 0) return "honor"
	if (b.indexOf("huawei") >= 0 || m.indexOf("huawei") >= 0) return "huawei"
	return "other"
}

// 调华为 HMS SDK 取 Push Token；取到后保存本地并调用 uploadPushToken。
fun fetchHuaweiToken() {
	try {
		// Every exception, including one thrown here, is caught by the outer handler and only
		// logged, so registerVendorPush still reports "huawei: fetching".
		val token = HmsInstanceId.getInstance(appCtx()).getToken(HUAWEI_APP_ID, "HCM")
		// 空 token 只记日志后返回
		if (token.length == 0) {
			console.log("xjyf huawei token empty")
			return
		}
		// A failed local save is logged, and the token is still uploaded.
		try { prefs().edit().putString(PREFS_KEY_HW_TOKEN, token).apply() } catch (e: Throwable) {
			console.log("xjyf save hw token error " + e)
		}
		uploadPushToken(token, "huawei", "huawei_hms")
	} catch (e: Throwable) {
		console.log("xjyf fetch huawei token error " + e)
	}
}

// 调荣耀 SDK 取 Push Token；异步，结果交给 HonorTokenCb 处理。
fun fetchHonorToken() {
	try {
		val ctx = appCtx()
		val client = HonorPushClient.getInstance()
		// An init failure is tolerated, and getPushToken is still attempted.
		try { client.init(ctx, true) } catch (e: Throwable) {
			console.log("xjyf honor init skip " + e)
		}
		client.getPushToken(HonorTokenCb())
	} catch (e: Throwable) {
		console.log("xjyf fetch honor token error " + e)
	}
}

// Token 入库：在独立线程中上传。
fun uploadPushToken(token: String, brand: String, tokenType: String) {
	// Returns at once; the caller never learns whether the upload succeeded.
	UploadThread(token, brand, tokenType).start()
}

// 按 broadcast_events.text 首个匹配判 clip。
val CLIP_KEYS: UTSArray<String> = _uA("designated", "test", "grabbed", "accepted", "tier4", "tier3", "tier2", "tier1", "assigned", "order_new", "cancel")
val CLIP_TAGS: UTSArray<String> = _uA("业主指定", "测试播报", "已抢单", "已接单", "四星", "三星", "二星", "一星", "派单", "已下单", "已被取消")
/**
 * Checks the tags in array order, and the first one found wins. For example, text containing both
 * "已抢单" and "四星" gives "grabbed" (index 2), not "tier4" (index 4). Text with no tag gives "",
 * which callers report as no_clip.
 */
fun pickClip(text: String): String {
	for (i in CLIP_KEYS.indices) {
		if (text.indexOf(CLIP_TAGS[i]) >= 0) return CLIP_KEYS[i]
	}
	return ""
}

/**
 * A missing key, a JSON null and the literal string "null" all become "". The emptiness checks
 * downstream therefore treat all three the same way.
 */
fun optStr(obj: JSONObject, key: String): String {
	return if (obj.isNull(key)) "" else { val s = obj.optString(key, ""); if (s == "null") "" else s }
}

// 身份过滤：merchant 命中三档（商家级最精确 / 按 city+track+trade / alsoOwner 时 order_accepted|order_grabbed 兜底）；
// 其他角色只收已抢单/已接单。多租户隔离：双方都带 owner_user_id 且不一致 → 不命中。
fun shouldPlay(obj: JSONObject, me: JSONObject): Boolean {
	if (optStr(obj, "text").length == 0) return false
	val evMid = optStr(obj, "merchant_id")
	val role = me.optString("role", "")
	val evt = optStr(obj, "event_type")
	val alsoOwner = me.optString("alsoOwner", "") == "true" || me.optBoolean("alsoOwner", false)
	val acceptOrGrab = evt == "order_accepted" || evt == "order_grabbed"
	// 多租户隔离：双方都带 owner_user_id 且不一致 → 不命中。
	val evOwner = optStr(obj, "owner_user_id")
	val meOwner = optStr(me, "owner_user_id")
	if (evOwner.isNotEmpty() && meOwner.isNotEmpty() && evOwner != meOwner) return false
	if (role == "merchant") {
		if (evMid.isNotEmpty()) {
			if (evMid == me.optString("id", "")) return true
			return alsoOwner && acceptOrGrab
		}
		// An empty value on either side counts as a match, so a field constrains the event only
		// when both the event and the identity set it. For example, event city "A" against
		// identity city "B" fails here and falls through to the alsoOwner fallback.
		val city = optStr(obj, "city");  val meCity = me.optString("city", "");  val okCity = city.isEmpty() || meCity.isEmpty() || city == meCity
		val trk  = optStr(obj, "track"); val meTrk  = me.optString("track", ""); val okTrk  = trk.isEmpty()  || meTrk.isEmpty()  || trk == meTrk
		val trd  = optStr(obj, "trade"); val meTrd  = me.optString("trade", ""); val okTrd  = trd.isEmpty()  || meTrd.isEmpty()  || trd == meTrd
		if (okCity && okTrk && okTrd) return true
		return alsoOwner && acceptOrGrab
	}
	return acceptOrGrab   // 非商家：只收「已抢单/已接单」
}

// 回放时使用的音频焦点监听
val gReplayFocus = ReplayFocusListener()

// 同步播放一段 clip：音量拉满 → 请求音频焦点 → 播放 → 释放焦点。
fun playClipSync(key: String) {
	// 音量拉满
	try {
		val am = appCtx().getSystemService(Context.AUDIO_SERVICE) as AudioManager
		val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
		if (am.getStreamVolume(AudioManager.STREAM_MUSIC) < max) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
		}
	} catch (e: Throwable) {
		console.log("xjyf replay volume error " + e)
	}
	try { (appCtx().getSystemService(Context.AUDIO_SERVICE) as AudioManager).requestAudioFocus(gReplayFocus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) } catch (e: Throwable) {
		console.log("xjyf replay focus req error " + e)
	}
	try {
		val afd = appCtx().getAssets().openFd("voice/" + key + ".mp3")
		if (gPlayer == null) gPlayer = MediaPlayer()
		val mp = gPlayer!!
		// setDataSource is only valid in the Idle state, so the reused player must be reset first;
		// it may hold a completed or started clip.
		mp.reset()
		mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength())
		afd.close()
		mp.prepare()
		mp.start()
		var t = 0
		while (mp.isPlaying() && t < 80) { Thread.sleep(300); t++ }
	} catch (e: Throwable) {
		console.log("xjyf replay play error " + e)
	}
	try { (appCtx().getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocus(gReplayFocus) } catch (e: Throwable) {
		console.log("xjyf replay focus rel error " + e)
	}
}

// 诊断入口：读本地 url/key/me → REST 拉最新一条事件 → 按身份复判 → 在独立线程播放对应 clip。
fun replayLatest(): String {
	try {
		val pf = prefs()
		val url = pf.getString("url", "") ?: ""
		val key = pf.getString("key", "") ?: ""
		val meStr = pf.getString("me", "") ?: ""
		// Any missing config value returns "error: no_config" before any network call.
		if (url.length == 0 || key.length == 0 || meStr.length == 0) return "error: no_config"
		val sel = "id,event_type,text,order_id,city,track,trade,star_tier,merchant_id,owner_user_id,created_at"
		val endpoint = url + "/rest/v1/broadcast_events?select=" + sel + "&order=id.desc&limit=1"
		val conn = URL(endpoint).openConnection() as HttpURLConnection
		conn.setRequestMethod("GET")
		conn.setRequestProperty("apikey", key)
		// The same key is sent both as the apikey header and as the bearer token.
		conn.setRequestProperty("Authorization", "Bearer " + key)
		conn.setRequestProperty("Accept", "application/json")
		conn.setConnectTimeout(8000)
		conn.setReadTimeout(8000)
		val status = conn.getResponseCode()
		// A non-2xx status returns a code such as "error: http_401", and the body is not read.
		if (status < 200 || status >= 300) {
			conn.disconnect()
			return "error: http_" + status
		}
		val reader = BufferedReader(InputStreamReader(conn.getInputStream()))
		val sb = StringBuilder()
		var line = reader.readLine()
		while (line != null) { sb.append(line); line = reader.readLine() }
		reader.close()
		conn.disconnect()
		val arr = JSONArray(sb.toString())
		if (arr.length() == 0) return "no_event"
		val obj = arr.getJSONObject(0)
		val me = JSONObject(meStr)
		val text = optStr(obj, "text")
		if (text.length == 0 || !shouldPlay(obj, me)) return "skip: not_for_me"
		val clip = pickClip(text)
		if (clip.length == 0) {
			return "skip: no_clip"
		}
		ReplayPlayThread(clip).start()
		return "ok: replay " + clip
	} catch (e: Throwable) {
		console.log("xjyf replayLatest error " + e)
		return "error: " + e
	}
}

// 注册厂商推送：按品牌调对应 SDK 取 Token。
// 返回状态：'honor: fetching' / 'huawei: fetching' / 'unsupported_brand: other'。
fun registerVendorPush(): String {
	try {
		val brand = getBrandRaw()
		if (brand == "huawei") { fetchHuaweiToken(); return "huawei: fetching" }
		if (brand == "honor") { fetchHonorToken(); return "honor: fetching" }
		return "unsupported_brand: " + brand
	} catch (e: Throwable) {
		console.log("xjyf registerVendorPush error " + e)
		return "error: " + e
	}
}

// 诊断面板读本地 SP 的 push token，不请求后端。
fun getPushDiag(): String {
	try {
		val brand = getBrandRaw()
		val pf = prefs()
		val hw = pf.getString(PREFS_KEY_HW_TOKEN, "") ?: ""
		val honor = pf.getString(PREFS_KEY_HONOR_TOKEN, "") ?: ""
		// Any brand other than honor, including "other", reports the Huawei token and type.
		val token = if (brand == "honor") honor else hw
		val meStr = pf.getString(PREFS_KEY_ME, "") ?: ""
		return JSON.stringify(_uO(
			"brand" to brand,
			"bound" to (meStr.length > 0),
			"token_len" to token.length.toString(),
			"token_type" to (if (brand == "honor") "honor_push" else "huawei_hms"),
			"note" to "token 为空=未取到（检查 agconnect/荣耀配置 + 真机 HMS Core 版本）"
		))
	} catch (e: Throwable) {
		return JSON.stringify(_uO("error" to "diag_error"))
	}
}

// -- 对外 API --

fun xjyfRegisterVendorPush(): String = registerVendorPush()

/**
 * These exported wrappers forward to their targets without adding logic.
 */
fun xjyfReplayLatest(): String = replayLatest()

fun xjyfGetPushDiag(): String = getPushDiag()

// -- 前台服务轮询播报 --
val CHANNEL_ID = "xjyf_broadcast"
val NOTIFY_ID: Int = 9527
val PREFS_NAME__1 = "xjyf_broadcast"
val CLIP_KEYS__1: UTSArray<String> = _uA("designated", "test", "grabbed", "accepted", "tier4", "tier3", "tier2", "tier1", "assigned", "order_new", "cancel")
val CLIP_TAGS__1: UTSArray<String> = _uA("业主指定", "测试播报", "已抢单", "已接单", "四星", "三星", "二星", "一星", "派单", "已下单", "已被取消")

/**
 * Cleared by stopBroadcastService. isServiceAlive and getNativeDiag report it as is.
 */
var gRunning: Boolean = false
var gPollThread: PollThread? = null
var gWakeLock: PowerManager.WakeLock? = null
var gWifiLock: WifiManager.WifiLock? = null

fun appCtx__1(): Context = UTSAndroid.getAppContext()!!
/**
 * The file name matches PREFS_NAME, so this reads the same store as prefs().
 */
fun prefs__1(): SharedPreferences = appCtx__1().getSharedPreferences(PREFS_NAME__1, Context.MODE_PRIVATE)!!

fun pickClip__1(text: String): String {
	for (i in CLIP_KEYS__1.indices) {
		if (text.indexOf(CLIP_TAGS__1[i]) >= 0) return CLIP_KEYS__1[i]
	}
	return ""
}

fun optStr__1(obj: JSONObject, key: String): String {
	return if (obj.isNull(key)) "" else { val s = obj.optString(key, ""); if (s == "null") "" else s }
}

// 身份过滤：merchant 命中三档（商家级最精确 / 按 city+track+trade / alsoOwner 时 order_accepted|order_grabbed 兜底）；
// 其他角色只收已抢单/已接单。多租户隔离：双方都带 owner_user_id 且不一致 → 不命中。
fun shouldPlay__1(obj: JSONObject, me: JSONObject): Boolean {
	if (optStr__1(obj, "text").length == 0) return false
	val evMid = optStr__1(obj, "merchant_id")
	val role = me.optString("role", "")
	val evt = optStr__1(obj, "event_type")
	val alsoOwner = me.optString("alsoOwner", "") == "true" || me.optBoolean("alsoOwner", false)
	val acceptOrGrab = evt == "order_accepted" || evt == "order_grabbed"
	// 多租户隔离：双方都带 owner_user_id 且不一致 → 不命中。
	val evOwner = optStr__1(obj, "owner_user_id")
	val meOwner = optStr__1(me, "owner_user_id")
	if (evOwner.isNotEmpty() && meOwner.isNotEmpty() && evOwner != meOwner) return false
	if (role == "merchant") {
		if (evMid.isNotEmpty()) {
			if (evMid == me.optString("id", "")) return true
			return alsoOwner && acceptOrGrab
		}
		val city = optStr__1(obj, "city");  val meCity = me.optString("city", "");  val okCity = city.isEmpty() || meCity.isEmpty() || city == meCity
		val trk  = optStr__1(obj, "track"); val meTrk  = me.optString("track", ""); val okTrk  = trk.isEmpty()  || meTrk.isEmpty()  || trk == meTrk
		val trd  = optStr__1(obj, "trade"); val meTrd  = me.optString("trade", ""); val okTrd  = trd.isEmpty()  || meTrd.isEmpty()  || trd == meTrd
		if (okCity && okTrk && okTrd) return true
		return alsoOwner && acceptOrGrab
	}
	return acceptOrGrab   // 非商家：只收「已抢单/已接单」
}

var gPlayer__1: MediaPlayer? = null

// 同步播放 clip，复用同一个 MediaPlayer 实例。
val gFocusListener = XjyfFocusListener()

/**
 * Unlike playClipSync, this lets errors from opening the asset, preparing or starting playback
 * reach the caller. pollOnce catches them per event. afd.use closes the descriptor even if
 * setDataSource throws.
 */
fun playSync(key: String) {
	// 强制音量：拉到流最大，对抗系统静音 / 音量过低
	try {
		val am = appCtx__1().getSystemService(Context.AUDIO_SERVICE) as AudioManager
		val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
		if (am.getStreamVolume(AudioManager.STREAM_MUSIC) < max) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
		}
	} catch (e: Throwable) {
		console.log("xjyf volume error " + e)
	}
	// 请求音频焦点，播完释放
	try {
		val am = appCtx__1().getSystemService(Context.AUDIO_SERVICE) as AudioManager
		am.requestAudioFocus(gFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
	} catch (e: Throwable) {
		console.log("xjyf focus request error " + e)
	}
	// Throws if voice/<key>.mp3 is not in the assets, for example when pickClip__1 returns a key
	// that has no file.
	val afd = appCtx__1().getAssets().openFd("voice/" + key + ".mp3")
	if (gPlayer__1 == null) gPlayer__1 = MediaPlayer()
	val mp = gPlayer__1!!
	mp.reset()
	afd.use { mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()) }
	mp.prepare()
	mp.start()
	var t = 0
	while (mp.isPlaying() && t < 80) { Thread.sleep(300); t++ }
	// 释放焦点
	try {
		val am = appCtx__1().getSystemService(Context.AUDIO_SERVICE) as AudioManager
		am.abandonAudioFocus(gFocusListener)
	} catch (e: Throwable) {
		console.log("xjyf focus release error " + e)
	}
}

/**
 * Network and JSON errors are not caught here; they reach the caller. In that case last_seq keeps
 * its old value, so the same events are fetched again next round.
 */
fun pollOnce() {
	val pf = prefs__1()
	val url = pf.getString("url", "") ?: ""
	val key = pf.getString("key", "") ?: ""
	val meStr = pf.getString("me", "") ?: ""
	// 每轮（含未配置）先更新心跳
	pf.edit().putLong("hb", System.currentTimeMillis()).apply()
	if (url.length == 0 || key.length == 0 || meStr.length == 0) return

	// -1 marks a cursor that has never been set. Example: on the first round the newest id is 120,
	// so last_seq becomes 120 and nothing plays. The next round asks for id=gt.120.
	var seq = pf.getInt("last_seq", -1)
	val fresh = seq < 0
	if (seq < 0) seq = 0

	var endpoint: String
	if (fresh) {
		// 冷启动：只定位一个起点，绝不朗读历史
		endpoint = url + "/rest/v1/broadcast_events?select=id&order=id.desc&limit=1"
	} else {
		val sel = "id,event_type,text,order_id,city,track,trade,star_tier,merchant_id,owner_user_id,created_at"
		// With seq 120 the query ends "&id=gt.120&order=id.asc&limit=50". A backlog of more than
		// 50 events drains over several rounds in id order.
		endpoint = url + "/rest/v1/broadcast_events?select=" + sel + "&id=gt." + seq + "&order=id.asc&limit=50"
	}

	val conn = URL(endpoint).openConnection() as HttpURLConnection
	conn.setRequestMethod("GET")
	conn.setRequestProperty("apikey", key)
	conn.setRequestProperty("Authorization", "Bearer " + key)
	conn.setRequestProperty("Accept", "application/json")
	conn.setConnectTimeout(8000)
	conn.setReadTimeout(8000)
	val status = conn.getResponseCode()
	// On a non-2xx status only the heartbeat has changed; the cursor and the diagnostics stay as
	// they were.
	if (status >= 200 && status < 300) {
		val reader = BufferedReader(InputStreamReader(conn.getInputStream()))
		val sb = StringBuilder()
		var line = reader.readLine()
		while (line != null) {
			sb.append(line)
			line = reader.readLine()
		}
		reader.close()
		val arr = JSONArray(sb.toString())
		val me = JSONObject(meStr)
		if (fresh) {
			var maxId = 0
			if (arr.length() > 0) {
				// If the table is empty, the cursor becomes 0. That is not negative, so the next
				// round is normal and every event created later can play.
				maxId = arr.getJSONObject(0).getInt("id")
			}
			// fresh-start 把 last_seq 定到「服务端最新 id」，跳过全部历史。
			// 用 commit() 同步落盘。
			pf.edit().putInt("last_seq", maxId).commit()
			pf.edit().putString("last_decision", "fresh_start_skip_history seq=" + maxId).apply()
			pf.edit().putLong("last_poll_at", System.currentTimeMillis()).apply()
			conn.disconnect()
			return
		}
		// maxId grows past every id in the batch, including skipped ones, so the cursor also moves
		// past events that were filtered out.
		var maxId = seq
		var lastPlayedText = pf.getString("last_played", "—") ?: "—"
		// 旧单护栏：created_at 早于 10 分钟前的事件视为旧单，不播，只推进水位。
		val _df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
		_df.setTimeZone(TimeZone.getTimeZone("UTC"))
		// The comparison is by string order, so it matches time order only when created_at is UTC
		// in this same layout. Example: a cutoff of "…T12:20:00" and a created_at prefix of
		// "…T12:19:59" mark the event stale.
		val staleCutoff = _df.format(Date(System.currentTimeMillis() - 600000))
		// 诊断用：最后一条新事件的判定结果与 id
		var lastDecision = ""
		var lastDecisionId = maxId
		for (i in 0 until arr.length()) {
			val obj = arr.getJSONObject(i)
			val evId = obj.getInt("id")
			if (evId > maxId) maxId = evId
			if (evId > seq) {
				val text = obj.optString("text", "")
				val evt = obj.optString("event_type", "")
				val evMid = optStr__1(obj, "merchant_id")
				val created = optStr__1(obj, "created_at")
				// A missing created_at, or one shorter than 19 characters, gives an empty prefix,
				// so the event is never treated as stale.
				val createdPrefix = if (created.length >= 19) created.substring(0, 19) else ""
				val isStale = createdPrefix.length > 0 && createdPrefix < staleCutoff
				if (!text.isEmpty() && shouldPlay__1(obj, me)) {
					if (isStale) {
						lastDecision = "stale_skip id=" + evId + " type=" + evt
					} else if (isSilentNow()) {
						lastDecision = "silent_skip id=" + evId + " type=" + evt
					} else {
						val clip = pickClip__1(text)
						if (clip.length > 0) {
							lastDecision = "play id=" + evId + " type=" + evt + " clip=" + clip
							// Blocks this thread for up to about 24 s (80 × 300 ms) per clip, so a
							// burst of events delays the next poll.
							// A clip that fails to play is logged, so the events before and after it still
							// move last_seq and are not read aloud again.
							try {
								playSync(clip)
								// last_played changes only when playSync returns without throwing.
								lastPlayedText = text
							} catch (e: Throwable) {
								console.log("xjyf play error " + e)
							}
						} else {
							lastDecision = "no_clip id=" + evId + " type=" + evt
						}
					}
				} else {
					lastDecision = "skip id=" + evId + " type=" + evt + " mid=" + (if (evMid.length > 0) "yes" else "none")
				}
				// Holds the id of the last new event handled. With no new events it stays at the
				// old cursor value.
				lastDecisionId = evId
			}
		}
		// 推进游标：因条件跳过的事件也必须推进 last_seq，否则会被 gt 反复拉取。
		// 用 commit() 同步落盘。
		pf.edit().putInt("last_seq", maxId).commit()
		// last_seen_id 记录本轮最后处理的新事件 id，供诊断面板显示
		pf.edit().putInt("last_seen_id", lastDecisionId).commit()
		// 有新事件才写 last_decision，避免空轮询刷掉最后一条有意义的判定
		if (lastDecision.length > 0) {
			pf.edit().putString("last_decision", lastDecision).apply()
		}
		pf.edit().putString("last_played", lastPlayedText).apply()
		// 轮询时间：供诊断面板判断后台轮询是否在跑
		pf.edit().putLong("last_poll_at", System.currentTimeMillis()).apply()
	}
	conn.disconnect()
}

fun fillNotification(builder: Notification.Builder) {
	builder.setContentTitle("现级云服 · 接单播报")
	builder.setContentText("正在监听新订单，退出 App 也照常播报")
	// Uses the application's own icon resource as the small status-bar icon.
	builder.setSmallIcon(appCtx__1().getApplicationInfo().icon)
	builder.setOngoing(true)
}

fun buildNotification(): Notification {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		val nm = appCtx__1().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Creating a channel that already exists with the same values has no effect, so building
		// again is harmless. IMPORTANCE_LOW keeps the ongoing notification silent.
		nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "接单播报", NotificationManager.IMPORTANCE_LOW))
		val builder = Notification.Builder(appCtx__1(), CHANNEL_ID)
		fillNotification(builder)
		return builder.build()
	} else {
		// 低版本无通知渠道
		val builder = Notification.Builder(appCtx__1())
		fillNotification(builder)
		return builder.build()
	}
}

// 静音开关：prefs 键 "silent_enabled"，"1"=启用（默认启用，20:00–8:00 静音）。
fun setSilentEnabled(v: String): String {
	try {
		prefs__1().edit().putString("silent_enabled", v).apply()
		return "ok"
	} catch (e: Throwable) {
		return "error"
	}
}

/**
 * Example: at hour 21 with the default "1" it returns true. At hour 8 it returns false. At hour 7
 * with "0" it returns false. Any exception returns true, so a failure silences playback.
 */
fun isSilentNow(): Boolean {
	try {
		val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
		// 8:00–20:00 不静音
		if (hour < 20 && hour >= 8) return false
		// The `?: return true` only applies when getString returns null.
		val enabled = prefs__1().getString("silent_enabled", "1") ?: return true
		return enabled != "0"
	} catch (e: Throwable) {
		return true
	}
}

fun getSilentEnabled(): String {
	try {
		return prefs__1().getString("silent_enabled", "1") ?: "1"
	} catch (e: Throwable) {
		return "1"
	}
}

// 保存播报配置：写 SP 三个缓存键（url/key/me）。
fun saveBroadcastConfig(url: String, key: String, identity: String): String {
	try {
		prefs__1().edit().putString("url", url).putString("key", key).putString("me", identity).apply()
		return "ok"
	} catch (e: Throwable) {
		console.log("xjyf save config error " + e)
		return "error"
	}
}

// 看门狗：AlarmManager 每 60s 拉起一次前台服务；requestCode 300。
fun armWatchdog() {
	try {
		val ctx = appCtx__1()
		val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		// From API 26 the alarm, which fires in the background, has to start the service in the foreground.
		val pi = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent::getForegroundService else PendingIntent::getService)(
			ctx, 300, Intent(ctx, BroadcastService::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
		// RTC does not wake a sleeping device, and since API 19 repeating alarms are inexact. The
		// first fire comes 60 s after arming.
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 60000, 60000L, pi)
		console.log("xjyf watchdog armed")
	} catch (e: Throwable) {
		console.log("xjyf watchdog error " + e)
	}
}

/**
 * cancel only matches if requestCode 300, the same kind of start, the same intent target and the
 * same flags are used as in armWatchdog.
 */
fun disarmWatchdog() {
	try {
		val ctx = appCtx__1()
		val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		am.cancel((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent::getForegroundService else PendingIntent::getService)(
			ctx, 300, Intent(ctx, BroadcastService::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
	} catch (e: Throwable) {
		console.log("xjyf watchdog disarm error " + e)
	}
}

fun startBroadcastService(): String {
	try {
		val ctx = appCtx__1()
		// native_enabled "1" is written before the alarm is armed and the service is started.
		prefs__1().edit().putString("native_enabled", "1").apply()
		armWatchdog()
		val intent = Intent(ctx, BroadcastService::class.java)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26 and above a foreground-service start obliges the service to call
			// startForeground within a few seconds.
			ctx.startForegroundService(intent)
		} else {
			ctx.startService(intent)
		}
		return "ok"
	} catch (e: Throwable) {
		console.log("xjyf start service error " + e)
		return "error"
	}
}

fun stopBroadcastService(): String {
	// gRunning is cleared and the alarm is cancelled before stopService, so the watchdog cannot
	// start the service again right after it stops. The function returns "ok" even if stopping
	// fails.
	gRunning = false
	disarmWatchdog()
	try {
		prefs__1().edit().putString("native_enabled", "0").apply()
	} catch (e: Throwable) {
	}
	try {
		val ctx = appCtx__1()
		ctx.stopService(Intent(ctx, BroadcastService::class.java))
	} catch (e: Throwable) {
		console.log("xjyf stop service error " + e)
	}
	return "ok"
}

fun playTestClip(): String {
	try {
		// "ok" only means the thread started, not that the clip played.
		PlayThread("test").start()
		return "ok"
	} catch (e: Throwable) {
		console.log("xjyf playTestClip error " + e)
		return "error"
	}
}

fun getServiceHeartbeat(): Number {
	try {
		// Returns 0 if no heartbeat was ever written or if reading fails.
		return prefs__1().getLong("hb", 0L)
	} catch (e: Throwable) {
		return 0
	}
}

fun isServiceAlive(): Boolean {
	return gRunning
}

fun getNativeDiag(): String {
	try {
		val pf = prefs__1()
		val hb = pf.getLong("hb", 0L)
		// A missing last_seq shows as 0 here, while pollOnce reads it as -1 and treats it as a
		// fresh start.
		val lastSeq = pf.getInt("last_seq", 0)
		val lastSeenId = pf.getInt("last_seen_id", 0)
		val lastPollAt = pf.getLong("last_poll_at", 0L)
		val lastDecision = pf.getString("last_decision", "—") ?: "—"
		val lastPlayed = pf.getString("last_played", "—") ?: "—"
		val silent = pf.getString("silent_enabled", "1") ?: "1"
		var identity = "—"
		try {
			val meStr = pf.getString("me", "") ?: ""
			if (meStr.length > 0) {
				val me = JSONObject(meStr)
				identity = "role=" + me.optString("role", "") +
					" id=" + me.optString("id", "").substring(0, 8) +
					" track=" + me.optString("track", "") +
					" alsoOwner=" + me.optString("alsoOwner", "")
			}
		} catch (e: Throwable) {
			identity = "me_parse_error"
		}
		return JSON.stringify(_uO(
			"alive" to gRunning,
			"heartbeat" to hb.toString(),
			"last_seq" to lastSeq.toString(),
			"last_seen_id" to lastSeenId.toString(),
			"last_poll_at" to lastPollAt.toString(),
			"last_decision" to lastDecision,
			"last_played" to lastPlayed,
			"identity" to identity,
			"silent_enabled" to silent
		))
	} catch (e: Throwable) {
		return JSON.stringify(_uO("error" to "diag_error"))
	}
}

// -- JS 桥 --

fun setSilentEnabledByJs(v: String): String = setSilentEnabled(v)

/**
 * These JS bridge functions add no logic; each returns its target's result unchanged.
 */
fun getSilentEnabledByJs(): String = getSilentEnabled()

fun saveBroadcastConfigByJs(url: String, key: String, identity: String): String = saveBroadcastConfig(url, key, identity)

fun startBroadcastServiceByJs(): String = startBroadcastService()

fun stopBroadcastServiceByJs(): String = stopBroadcastService()

fun playTestClipByJs(): String = playTestClip()

fun getServiceHeartbeatByJs(): Number = getServiceHeartbeat()

fun isServiceAliveByJs(): Boolean = isServiceAlive()

fun getNativeDiagByJs(): String = getNativeDiag()

fun xjyfRegisterVendorPushByJs(): String = xjyfRegisterVendorPush()

fun xjyfReplayLatestByJs(): String = xjyfReplayLatest()

fun xjyfGetPushDiagByJs(): String = xjyfGetPushDiag()
