package com.bravevio.dreamily_ai.analytics

import android.content.Context
import com.carrier.onetap.OneTapAuth
import io.flutter.plugin.common.MethodChannel

/**
 * One-tap number login through the carrier's service. Its answer goes to Dart over the login
 * channel as getVerifyTokenSuccess {from, token} or getVerifyTokenFail {from, error}.
 */
class LoginTokenManager(private val channel: MethodChannel, private val context: Context) {
    fun getVerifyToken(from: String?) {
        OneTapAuth.getToken(context) { token, error ->
            if (token != null) {
                channel.invokeMethod("getVerifyTokenSuccess", mapOf("from" to from, "token" to token))
            } else {
                channel.invokeMethod("getVerifyTokenFail", mapOf("from" to from, "error" to error))
            }
        }
    }

    fun quitLoginPage() {
        OneTapAuth.quitLoginPage()
    }
}
