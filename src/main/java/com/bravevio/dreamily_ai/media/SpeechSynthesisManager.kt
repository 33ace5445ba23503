package com.bravevio.dreamily_ai.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import io.flutter.plugin.common.MethodChannel

/**
 * Speaks with Android's TextToSpeech. Each messageId's progress goes to Dart as speakStart,
 * speakDone or speakError, with the messageId as argument.
 */
class SpeechSynthesisManager private constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    /** Whether the engine has reported its start, successful or not. */
    private var started = false
    private var channel: MethodChannel? = null
    /** The text and messageId that wait for the engine to start. */
    private var pending: Pair<String?, String?>? = null

    fun startSpeakText(context: Context, text: String?, messageId: String?, channel: MethodChannel?) {
        this.channel = channel
        if (started) return speak(text, messageId)
        pending = text to messageId
        if (tts == null) tts = TextToSpeech(context.applicationContext) { onInit() }
    }

    /** An engine that reads SSML takes it as the text. */
    fun startSpeakSsmlText(context: Context, ssml: String?, messageId: String?, channel: MethodChannel?) {
        startSpeakText(context, ssml, messageId, channel)
    }

    fun stopSpeakText() {
        pending = null
        tts?.stop()
    }

    private fun onInit() {
        started = true
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) = report("speakStart", utteranceId)

            override fun onDone(utteranceId: String) = report("speakDone", utteranceId)

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = report("speakError", utteranceId)
        })
        pending?.let { (text, messageId) -> speak(text, messageId) }
        pending = null
    }

    private fun speak(text: String?, messageId: String?) {
        // An engine that failed to start answers ERROR; one that failed within its constructor is null.
        if (tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, messageId) != TextToSpeech.SUCCESS) report("speakError", messageId)
    }

    /** The engine calls back on its own thread; Dart is called on the main thread. */
    private fun report(method: String, messageId: String?) {
        mainHandler.post { channel?.invokeMethod(method, messageId) }
    }

    companion object {
        private val instance = SpeechSynthesisManager()

        fun getInstance() = instance
    }
}
