/*
 * WeChat's API parses the launching intent and calls back onResp. There the error code becomes an
 * in-app broadcast, and the activity closes.
 */
package com.bravevio.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat hands its pay response to this activity. It broadcasts ACTION_PAY_SUCCESS or
 * ACTION_PAY_FAIL inside the app, for MainActivity's receivers, and finishes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // handleIntent answers false when WeChat's API can't parse the intent, so no callback will
        // come; finishing here keeps the activity from staying open.
        if (!WXAPIFactory.createWXAPI(this, null).handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        // Any code other than ERR_OK, cancellation included, is reported as a failure.
        val action = if (resp.errCode == BaseResp.ErrCode.ERR_OK) ACTION_PAY_SUCCESS else ACTION_PAY_FAIL
        // setPackage keeps the broadcast inside this app. The test shows that once MainActivity is
        // destroyed, nothing reaches Dart.
        sendBroadcast(Intent(action).setPackage(packageName))
        finish()
    }

    companion object {
        const val ACTION_PAY_SUCCESS = "com.bravevio.app.PAY_SUCCESS"
        const val ACTION_PAY_FAIL = "com.bravevio.app.PAY_FAIL"
    }
}
