/*
 * Runs MainActivity and replays the Dart calls in the file named by -Dcalls. It prints every reply
 * and everything Android sends back. Script lines are listen CHANNEL, link URI or CHANNEL METHOD
 * JSON.
 */
package com.bravevio.dreamily_ai

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

/** The start: launches MainActivity, then plays Dart with the lines of -Dcalls=FILE (README). */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val link = System.getProperty("link")
        // With -Dlink, the app starts by viewing that URI; without it, it has a plain main launch.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(if (link == null) Intent.ACTION_MAIN else Intent.ACTION_VIEW, link?.let(Uri::parse))).setup()
        val dart = controller.get().flutterEngine!!.dartExecutor
        var speechEngine: TextToSpeech? = null
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            println("> $line")
            // Pads to three parts so short lines still destructure. "flavor any" gives an empty
            // json, which is read as null arguments.
            val (first, second, json) = (line.trim().split(" ", limit = 3) + listOf("", "")).take(3)
            when (first) {
                "listen" -> dart.listen(second)
                "link" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(second)))
                else -> println("reply: " + dart.call(first, second, decode(JSONTokener(json.ifEmpty { "null" }).nextValue())))
            }
            // The host's speech engine reports that it started.
            val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
            // Each new speech engine gets its SUCCESS start once, so pending text is spoken.
            if (tts !== speechEngine) {
                speechEngine = tts
                shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            // Alipay answers from another thread.
            repeat(if (line.contains("aliPay")) 30 else 1) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            dart.sent.forEach { println("to Dart: ${it.channel} ${it.name} ${it.arguments}") }
            dart.sent.clear()
        }
    }

    /** Objects become HashMaps and arrays ArrayLists, as Flutter's codec hands them. */
    private fun decode(value: Any?): Any? = when (value) {
        is JSONObject -> HashMap(value.keys().asSequence().associateWith { decode(value.get(it)) })
        is JSONArray -> ArrayList((0 until value.length()).map { decode(value.get(it)) })
        // JSONTokener reads "null" as JSONObject.NULL, which the handlers must see as null.
        JSONObject.NULL -> null
        else -> value
    }
}
