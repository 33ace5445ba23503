package com.bravevio.dreamily_ai.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.bytedance.applog.a
import org.json.JSONObject

/** Hands the app's analytics to the AppLog SDK. */
object AnalyticsManager {
    /** Starts the SDK for this app; the SDK needs only the application. */
    fun init(application: Application, activity: Activity) {
        a.b(application)
    }

    fun setUserId(userId: String?) {
        a.c(userId)
    }

    /** The Bundle's values become the event's parameters, each keeping its type. */
    fun logEvent(event: String?, params: Bundle?) {
        val json = params?.let { bundle ->
            JSONObject().apply { for (key in bundle.keySet()) put(key, bundle.get(key)) }
        }
        a.d(event, json)
    }
}
