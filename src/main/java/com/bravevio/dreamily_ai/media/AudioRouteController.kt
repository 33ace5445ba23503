package com.bravevio.dreamily_ai.media

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import io.flutter.plugin.common.MethodChannel

/** Where the played audio of a voice chat goes: earpiece, loudspeaker or Bluetooth headset. */
class AudioRouteController(activity: Activity) {
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun changeToReceiver() = route(speaker = false, bluetooth = false)

    fun changeToSpeaker() = route(speaker = true, bluetooth = false)

    fun changeToBluetoothHeadset(context: Context) = route(speaker = false, bluetooth = true)

    /** Mutes or unmutes the played audio and tells Dart the new state as audioMuted(mute). */
    fun muteAudio(mute: Boolean, channel: MethodChannel?) {
        val direction = if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0)
        channel?.invokeMethod("audioMuted", mute)
    }

    private fun route(speaker: Boolean, bluetooth: Boolean) {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = speaker
        if (bluetooth) audioManager.startBluetoothSco() else audioManager.stopBluetoothSco()
        audioManager.isBluetoothScoOn = bluetooth
    }
}
