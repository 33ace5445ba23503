package com.bravevio.dreamily_ai.bridge

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** Hands an order from Dart to the payment app. */
class JsBridge private constructor() {
    private var activity: Activity? = null

    fun init(activity: Activity) {
        this.activity = activity
    }

    /**
     * "weixin_pay" sends WeChat a PayReq and returns whether it was sent. "alipay" runs Alipay's
     * PayTask on params["orderInfo"] off the main thread, as Alipay requires, and gives its result
     * to callback on the main thread.
     */
    fun pay(type: String, params: HashMap<String, String>, callback: BridgeCallback?): Boolean {
        val activity = activity!!
        when (type) {
            "weixin_pay" -> {
                val api = WXAPIFactory.createWXAPI(activity, params["appid"])
                api.registerApp(params["appid"])
                return api.sendReq(PayReq().apply {
                    appId = params["appid"]
                    partnerId = params["partnerid"]
                    prepayId = params["prepayid"]
                    packageValue = params["package"]
                    nonceStr = params["noncestr"]
                    timeStamp = params["timestamp"]
                    sign = params["sign"]
                })
            }
            "alipay" -> {
                Thread {
                    val result = PayTask(activity).payV2(params["orderInfo"], true)
                    activity.runOnUiThread { callback?.onResult(result) }
                }.start()
                return true
            }
        }
        return false
    }

    companion object {
        private val instance = JsBridge()

        fun getInstance() = instance
    }
}
