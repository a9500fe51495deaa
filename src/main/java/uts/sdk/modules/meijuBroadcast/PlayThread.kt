/*
 * Thread that plays one clip through playSync and logs any error, so the thread ends quietly.
 */
package uts.sdk.modules.meijuBroadcast

import io.dcloud.uts.console

/**
 * 播放线程：在此线程执行播报。
 */
class PlayThread : Thread {
  lateinit var clip: String
  constructor(c: String) : super() {
    clip = c
  }
  override fun run() {
    try {
      playSync(clip)
    } catch (e: Throwable) {
      console.log("xjyf play error " + e)
    }
  }
}
