/*
 * Thread that runs playClipSync on one clip and ends when that call returns.
 */
package uts.sdk.modules.meijuBroadcast

/** 重播播放线程：在独立线程内调用 playClipSync，播完自然结束。 */
class ReplayPlayThread : Thread {
  lateinit var clip: String
  constructor(c: String) : super() {
    clip = c
  }
  override fun run() {
    playClipSync(clip)
  }
}
