/*
 * Audio-focus listener that logs each focus change code and takes no action on playback.
 */
package uts.sdk.modules.meijuBroadcast

import android.media.AudioManager

import io.dcloud.uts.console

/**
 * AudioFocus 监听：仅作记录，不主动暂停。
 */
class XjyfFocusListener : AudioManager.OnAudioFocusChangeListener {
  override fun onAudioFocusChange(focusChange: Int) {
    console.log("xjyf focus change " + focusChange)
  }
}
