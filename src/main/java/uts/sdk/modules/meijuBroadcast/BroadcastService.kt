/*
 * Keeps polling alive as a foreground service. onCreate shows the notification, takes a partial
 * CPU wake lock and a Wi-Fi lock, sets the shared gRunning flag and starts PollThread.
 * onStartCommand keeps the service only while the stored native_enabled flag is "1". onDestroy
 * clears gRunning, so the poll loop ends after its current round, and then releases both locks.
 */
package uts.sdk.modules.meijuBroadcast

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager

import io.dcloud.uts.console

/**
 * 轻量保活前台服务：显示常驻通知、持有 CPU WakeLock + WifiLock，
 * 承载 PollThread 长轮询。
 */
class BroadcastService : Service() {
  override fun onBind(intent: Intent?): IBinder? { return null }

  override fun onCreate() {
    super.onCreate()
    // Each step has its own try, so a failed notification or lock still lets polling start.
    try {
      startForeground(NOTIFY_ID, buildNotification())
    } catch (e: Throwable) {
      console.log("xjyf notify error " + e)
    }
    try {
      val pm = appCtx__1().getSystemService(Context.POWER_SERVICE) as PowerManager
      gWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xjyf:broadcast")
      gWakeLock!!.acquire()
    } catch (e: Throwable) {
      console.log("xjyf wakelock error " + e)
    }
    try {
      val wm = appCtx__1().getSystemService(Context.WIFI_SERVICE) as WifiManager
      gWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "xjyf:poll")
      gWifiLock!!.acquire()
    } catch (e: Throwable) {
      console.log("xjyf wifilock error " + e)
    }
    gRunning = true
    // A poll thread that is still alive is reused, so a repeated onCreate does not start a second
    // loop.
    if (gPollThread == null || gPollThread!!.isAlive == false) {
      gPollThread = PollThread()
      gPollThread!!.start()
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // 状态守卫：native_enabled 非 '1' 时停止服务，不挂通知/不起活
    try {
      val prefs = prefs__1()
      val enabled = prefs.getString("native_enabled", "0")
      // A missing key reads as "0", so only an explicit "1" keeps the service; START_NOT_STICKY
      // stops the system from restarting it.
      if (enabled == null || enabled != "1") {
        stopSelf()
        return Service.START_NOT_STICKY
      }
      armWatchdog()
    } catch (e: Throwable) {
      console.log("xjyf onStartCommand guard error " + e)
    }
    // Also reached when the guard throws, so a prefs error leaves the service sticky.
    return Service.START_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    gRunning = false
    try {
      if (gWakeLock != null) {
        gWakeLock!!.release()
        gWakeLock = null
      }
    } catch (e: Throwable) {
      console.log("xjyf wakelock release error " + e)
    }
    try {
      if (gWifiLock != null) {
        gWifiLock!!.release()
        gWifiLock = null
      }
    } catch (e: Throwable) {
      console.log("xjyf wifilock release error " + e)
    }
    super.onDestroy()
  }
}
