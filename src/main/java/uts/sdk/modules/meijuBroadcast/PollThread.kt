/*
 * Runs pollOnce every 5 seconds while gRunning holds and records each failure in prefs.
 */
package uts.sdk.modules.meijuBroadcast

import io.dcloud.uts.console

/**
 * 长轮询线程：在 gRunning 期间循环调用 pollOnce，每轮间隔 5 秒。
 */
class PollThread : Thread() {
  override fun run() {
    while (gRunning) {
      try {
        pollOnce()
      } catch (e: Throwable) {
        console.log("xjyf poll error " + e)
        try {
          var msg = "" + e
          // Keeps last_decision short: a 120-character error is cut to 80 before the "pull_error:
          // " prefix is added.
          if (msg.length > 80) msg = msg.substring(0, 80)
          prefs__1().edit().putString("last_decision", "pull_error: " + msg).apply()
        } catch (e2: Throwable) {}
      }
      // The sleep also follows a failed round, so errors do not spin the loop.
      try {
        Thread.sleep(5000L)
      } catch (e: Throwable) {
        console.log("xjyf sleep error " + e)
      }
    }
  }
}
