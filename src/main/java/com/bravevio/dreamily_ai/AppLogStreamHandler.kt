/*
 * Forwards events from a listener handed to `a.a` into a Flutter event stream. When Dart starts
 * listening, onListen wraps the event sink in AppLogEventListener. Four of its five callbacks only
 * write a debug log, while `e` moves to the main thread and sends its JSON config to Dart as a
 * string.
 */
package com.bravevio.dreamily_ai

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.applog.a
import com.bytedance.applog.d_2
import io.flutter.plugin.common.EventChannel
import org.json.JSONObject

class AppLogStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // A new listener holding this subscription's sink is created on each listen; onCancel does
        // nothing, so nothing in this class detaches it.
        a.a(AppLogEventListener(events))
    }

    override fun onCancel(arguments: Any?) {}
    private class AppLogEventListener internal constructor(private val sink: EventChannel.EventSink) : d_2 {
        override fun a(firstId: String?, secondId: String?, thirdId: String?) {
            Log.d("flutterEngine", "onIdLoaded")
        }

        override fun b(
            changed: Boolean,
            id1: String?,
            id2: String?,
            id3: String?,
            id4: String?,
            id5: String?,
            id6: String?
        ) {
            Log.d("flutterEngine", "onRemoteIdGet")
        }

        override fun c(vids: String?, extraVids: String?) {
            Log.d("flutterEngine", "onAbVidsChange")
        }

        override fun d(changed: Boolean, config: JSONObject?) {
            Log.d("flutterEngine", "onRemoteConfigGet")
        }

        override fun e(changed: Boolean, config: JSONObject?) {
            // Posted to the main looper so the sink is used on the platform thread, as Flutter
            // requires, whatever thread calls `e`.
            Handler(Looper.getMainLooper()).post { dispatchEvent(sink, config) }
        }

        private fun dispatchEvent(events: EventChannel.EventSink, event: JSONObject?) {
            // The string template turns a null config into the text null, so Dart then receives
            // that text rather than a null event.
            events.success("$event")
        }

    }
}
