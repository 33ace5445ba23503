package com.bravevio.dreamily_ai.bridge

import android.util.Log

/** Receives a payment app's result; by default the result is logged. */
interface BridgeCallback {
    fun onResult(result: Map<String, String>) {
        Log.d("BridgeCallback", "$result")
    }
}
