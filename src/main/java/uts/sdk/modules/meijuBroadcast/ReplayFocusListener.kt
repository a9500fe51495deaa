/*
 * Replay audio-focus listener that logs each change code and takes no playback action.
 */
package uts.sdk.modules.meijuBroadcast

import android.media.AudioManager

import io.dcloud.uts.console

/**
 * 重播专用 AudioFocus 监听器：仅记录焦点变化。
 */
class ReplayFocusListener : AudioManager.OnAudioFocusChangeListener {
  override fun onAudioFocusChange(focusChange: Int) {
    console.log("xjyf replay focus " + focusChange)
  }
}
