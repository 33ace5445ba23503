/*
 * Hosts the Flutter UI and connects Dart to native features through named method and event
 * channels. configureFlutterEngine binds each channel to a handle method, which dispatches on the
 * call's method name and, for most channels, replies true whatever the call did. Traffic from
 * native code to Dart goes through kept fields. Pay broadcasts reach the two inner receivers,
 * which call paySuccess or payFail on payMethodChannel. Deep-link intents from onCreate and
 * onNewIntent become pendingLinkData, which is sent through eventSink once Dart listens. onCreate
 * creates audioManager and registers the pay receivers, and onDestroy unregisters them.
 */
package com.bravevio.dreamily_ai

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bytedance.applog.a
import com.bravevio.app.wxapi.WXPayEntryActivity
import com.bravevio.dreamily_ai.analytics.AnalyticsManager
import com.bravevio.dreamily_ai.analytics.LoginTokenManager
import com.bravevio.dreamily_ai.bridge.BridgeCallback
import com.bravevio.dreamily_ai.bridge.JsBridge
import com.bravevio.dreamily_ai.media.AppInfo
import com.bravevio.dreamily_ai.media.AppInitializer
import com.bravevio.dreamily_ai.media.AudioRouteController
import com.bravevio.dreamily_ai.media.SpeechSynthesisManager
import com.meituan.android.walle.g
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity(), ActivityCompat.OnRequestPermissionsResultCallback, MethodChannel.MethodCallHandler {
    private val backDesktopChannelName = "android/back/desktop" /** 返回桌面  */
    private val trackChannelName = "com.bravevio.app/track"  /** 数据埋点  */
    private val initChannelName = "android/init"   /** 初始化  */
    private val ssidChannelName = "com.bravevio.app/dataFinder_ssid"     /** ssid 数据挖掘  */
    private val appLogChannelName = "com.bravevio.app/appLog_observer"    /** 头条埋点回调  */
    private val openMarketChannelName = "com.bravevio.app/openMarket"    /** 打开 市场  */
    private val loginChannelName = "com.bravevio.app/login"    /** 本机认证  */
    private val darkModeChannelName = "com.bravevio.app/darkMode"    /** 暗黑模式  */
    private val synthesisChannelName = "com.bravevio.app/synthesisPlugin"    /** 语音合成  */
    private val audioPluginChannelName = "com.bravevio.app/audioPlugin"    /** 音频原生能力  */
    private val payChannelName = "com.bravevio.app/pay" /** 支付 */
    private var channelId = "" /** 市场名称  */
    private val deeplinkChannelName = "com.bravevio.app/deeplink"  /** 外部链接：分享 拨打  */
    private var payMethodChannel: MethodChannel? = null /** 支付 */
    private var speechChannel: MethodChannel? = null    /** 语音合成  */
    private var audioChannel: MethodChannel? = null   /** 音频原生能力  */
    private var audioManager: AudioRouteController? = null
    private var loginTokenManager: LoginTokenManager? = null
    /**
     * Non-null only while Dart listens on the deeplink stream; the handler from
     * setupDeeplinkChannel sets and clears it.
     */
    private var eventSink: EventChannel.EventSink? = null
    private val paySuccessReceiver = PaySuccessReceiver()
    private val payFailReceiver = PayFailReceiver()
    /**
     * Holds at most one undelivered link payload: a newer link replaces an unsent one, and
     * sendPendingLinkData clears it once it is delivered.
     */
    private var pendingLinkData: Map<String, Any?>? = null
    private fun isLaunchedFromHistory(intent: Intent?): Boolean {
        // Infix `and` binds tighter than `==`, so the flags are masked first. Flags holding the
        // history bit plus NEW_TASK mask down to the history bit, and the result is true.
        return intent != null && intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
    }

    private fun openMarket() {
        // Builds a store details URI for this app's package name. When no activity can handle it,
        // the exception is swallowed and handleOpenMarket still replies true.
        val marketUri = Uri.parse(String.format("market://details?id=%s", AppInfo.getPackageName(this)))
        try {
            intent = Intent(Intent.ACTION_VIEW, marketUri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (ignore: Exception) {
        }
    }

    private fun setupDeeplinkChannel(dartExecutor: DartExecutor) {
        EventChannel(dartExecutor, deeplinkChannelName).setStreamHandler(object : EventChannel.StreamHandler {
            // Sends any link captured before Dart subscribed, such as one from the launch intent
            // handled in onCreate.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                sendPendingLinkData()
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    /** 注册支付接收通知  */
    private fun registerPayReceivers() {
        // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts sent from within this app;
        // onDestroy unregisters exactly these two.
        ContextCompat.registerReceiver(this, paySuccessReceiver, IntentFilter(WXPayEntryActivity.ACTION_PAY_SUCCESS), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, payFailReceiver, IntentFilter(WXPayEntryActivity.ACTION_PAY_FAIL), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    inner class PaySuccessReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Moves to the UI thread because MethodChannel.invokeMethod must run on the platform
            // thread. configureFlutterEngine must already have set payMethodChannel, or the `!!`
            // throws.
            runOnUiThread { notifyPaySuccess(this@MainActivity) }
        }

        private fun notifyPaySuccess(mainActivity: MainActivity) {
            mainActivity.payMethodChannel!!.invokeMethod("paySuccess", null)
        }
    }

    inner class PayFailReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Same path as PaySuccessReceiver, but tells Dart payFail.
            runOnUiThread { notifyPayFail(this@MainActivity) }
        }

        private fun notifyPayFail(mainActivity: MainActivity) {
            mainActivity.payMethodChannel!!.invokeMethod("payFail", null)
        }
    }

    private fun sendPendingLinkData() {
        val startupData = pendingLinkData
        // Both conditions are needed: without a sink the data stays pending for onListen, and
        // without data there is nothing to send.
        if (eventSink != null && startupData != null) {
            Log.d("sendLinkDataToFlutter", "appLinkData")
            eventSink!!.success(startupData)
            // Cleared after sending so the same link is delivered only once, even if Dart
            // subscribes again.
            pendingLinkData = null
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // FlutterActivity calls this when it attaches the engine. Every channel below uses the
        // engine's binary messenger. audioChannel, speechChannel and payMethodChannel are kept in
        // fields so they can be passed on or used later from native code.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        /*================================一键登录===================================*/
        val loginTokenChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, loginChannelName)
        loginTokenChannel.setMethodCallHandler(this)
        /*================================channel初始化===================================*/
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flavor").setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result -> handleFlavor(methodCall, result) }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, backDesktopChannelName).setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result -> handleBackDesktop(methodCall, result) }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, initChannelName).setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result -> handleInit(methodCall, result) }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, openMarketChannelName).setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result -> handleOpenMarket(methodCall, result) }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, trackChannelName).setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result -> handleTrack(methodCall, result) }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ssidChannelName).setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result -> handleSsid(methodCall, result) }
        // Passes loginTokenChannel into handleLoginToken, which hands it to each new
        // LoginTokenManager.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, loginChannelName).setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result -> handleLoginToken(loginTokenChannel, methodCall, result) }
        audioChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, audioPluginChannelName)
        audioChannel!!.setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result -> handleAudio(methodCall, result) }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, darkModeChannelName).setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result -> handleDarkMode(methodCall, result) }
        speechChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, synthesisChannelName)
        speechChannel!!.setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result -> handleSpeech(methodCall, result) }
        payMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, payChannelName)
        payMethodChannel!!.setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result -> handlePay(methodCall, result) }
        // 头条 数据埋点
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, appLogChannelName).setStreamHandler(AppLogStreamHandler())
        setupDeeplinkChannel(flutterEngine.dartExecutor)
    }

    /** 版本类型  */
    private fun handleFlavor(methodCall: MethodCall, result: MethodChannel.Result) {
            // Replies foreign for every method name on the flavor channel; methodCall is never
            // read.
            result.success("foreign")
    }

    /** 返回桌面  */
    private fun handleBackDesktop(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "backDesktop" -> {
                // With false, the task is moved to the background only when this activity is its
                // root; the activity is not finished.
                moveTaskToBack(false)
                result.success(true)
            }
        }
    }

    /** 支付  */
    private fun handlePay(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "aliPay" -> JsBridge.getInstance().pay("alipay", methodCall.arguments as HashMap<String, String>, object: BridgeCallback{})
            "weixinPay" -> {
                // Replies with whatever pay returns. A second success on the same result would
                // throw IllegalStateException, hence the return below.
                result.success(JsBridge.getInstance().pay("weixin_pay", methodCall.arguments as HashMap<String, String>, null))
                // 已回复结果，不再重复回复
                return
            }
        }
        // Reached for aliPay and for any unknown method name, so unrecognised calls also get true.
        result.success(true)
    }

    /** 数据埋点 init  */
    private fun handleInit(methodCall: MethodCall, result: MethodChannel.Result) {
        // Only init runs AnalyticsManager.init, with the application and this activity; every
        // method name is answered true.
        when (methodCall.method) {
            "init" -> AnalyticsManager.init(application, this)
        }
        result.success(true)
    }

    /** 打开 市场  */
    private fun handleOpenMarket(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "openMarket" -> openMarket()
        }
        result.success(true)
    }

    /** 数据埋点  */
    private fun handleTrack(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "setUserID" -> {
                // setUserID expects the whole argument to be a string, not a map.
                Log.d("setUserID", methodCall.arguments<String>())
                AnalyticsManager.setUserId(methodCall.arguments<String>())
            }
            "logEvent" -> {
                // logEvent reads a map with keys event and parameters; an absent key reads as
                // null.
                val params = methodCall.argument<Map<String?, Any>>("parameters")
                val event = methodCall.argument<String>("event")
                Log.d("logEvent=", "$event")
                if (params != null) {
                    val b = Bundle()
                    for ((key, value) in params) {
                        // Int values keep their type and every other value is stored as its string
                        // form. For example, 2.5 becomes the text 2.5, true becomes true, and a
                        // null value becomes the text null.
                        if (value is Int) {
                            b.putInt(key, value)
                        } else {
                            b.putString(key, "$value")
                        }
                    }
                    AnalyticsManager.logEvent(event, b)
                } else {
                    // Without parameters the event is still logged, with a null Bundle.
                    AnalyticsManager.logEvent(event, null)
                }
            }
        }
        result.success(true)
    }

    /** ssid 数据挖掘  */
    private fun handleSsid(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "getDataFinderSSID" -> {
                // Returns whatever `a.g()` yields to Dart; any other method name on this channel
                // is answered true.
                val ssid = a.g()
                Log.d("getDataFinderSSID", ssid)
                result.success(ssid)
            }
            else -> result.success(true)
        }
    }

    /** 本机登录  */
    private fun handleLoginToken(loginTokenChannel: MethodChannel, methodCall: MethodCall, result: MethodChannel.Result) {
        // A fresh LoginTokenManager replaces the field on every call. It is built with the login
        // channel and the activity context.
        loginTokenManager = LoginTokenManager(loginTokenChannel, context)
        // getVerifyToken forwards the optional from argument. The reply below is always true,
        // whatever these calls do.
        when (methodCall.method) {
            "getVerifyToken" -> loginTokenManager!!.getVerifyToken(methodCall.argument("from"))
            "quitLoginPage" -> loginTokenManager!!.quitLoginPage()
        }
        result.success(true)
    }

    /** 音频  */
    private fun handleAudio(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "changeToReceiver" -> if (audioManager != null) {
                audioManager!!.changeToReceiver()
            }
            "changeToSpeaker" -> if (audioManager != null) {
                audioManager!!.changeToSpeaker()
            }
            "changeToBluetoothHeadset" -> audioManager?.changeToBluetoothHeadset(context)
            "muteAudio" -> audioManager?.muteAudio(true, audioChannel)
        }
        result.success(true)
    }

    /** 暗黑模式  */
    private fun handleDarkMode(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "changeDarkMode" -> {
                Log.d("changeDarkMode", methodCall.arguments.toString())
                // The argument is compared as text. dark and light pin the mode, and anything
                // else, including a null argument read as the text null, returns to following the
                // system.
                when (methodCall.arguments.toString()) {
                    "dark" -> {
                        AppInitializer.setFollowSystem(false)
                        AppInitializer.setDarkMode(true)
                    }
                    "light" -> {
                        AppInitializer.setFollowSystem(false)
                        AppInitializer.setDarkMode(false)
                    }
                    else -> AppInitializer.setFollowSystem(true)
                }
            }
        }
        result.success(true)
    }

    /** 语音合成  */
    private fun handleSpeech(methodCall: MethodCall, result: MethodChannel.Result) {
        // Text and SSML requests pass speechChannel along with the messageId argument, which is
        // null when absent; stopSpeakText takes no arguments.
        when (methodCall.method) {
            "startSpeakText" -> SpeechSynthesisManager.getInstance().startSpeakText(context, methodCall.argument("text"), methodCall.argument("messageId"), speechChannel)
            "startSpeakSSMLText" -> SpeechSynthesisManager.getInstance().startSpeakSsmlText(context, methodCall.argument("ssml"), methodCall.argument("messageId"), speechChannel)
            "stopSpeakText" -> SpeechSynthesisManager.getInstance().stopSpeakText()
        }
        result.success(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs first, so the engine is attached and its channels are configured
        // before the steps below.
        super.onCreate(savedInstanceState)
        val messenger: BinaryMessenger? = flutterEngine?.dartExecutor?.binaryMessenger
        val appLogChannel = messenger?.let { MethodChannel(it, appLogChannelName) }
        // The template turns a null from `g.b(this)` into the text null, which is why both null
        // and empty text fall back to caiyun.
        channelId = "${g.b(this)}"
        if (channelId == "" || channelId == "null") {
            channelId = "caiyun"
        }
        // A deep link in the launch intent is captured here. Dart may not be listening yet, so the
        // link can wait in pendingLinkData until onListen.
        handleIntentLink(intent)
        // Makes the status and navigation bars transparent on API 21 and up;
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the activity draw the bar backgrounds so the
        // colours take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Translucent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
        // Until this runs, handleAudio skips every routing request.
        audioManager = AudioRouteController(this)
        JsBridge.getInstance().init(this)
        // Paired with the unregister calls in onDestroy; unregistering a receiver that was never
        // registered would throw IllegalArgumentException.
        registerPayReceivers()
    }

    override fun onDestroy() {
        // Receivers are removed before super.onDestroy, while the activity is still a live
        // context.
        unregisterReceiver(paySuccessReceiver)
        unregisterReceiver(payFailReceiver)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Links that arrive while the activity is already running take the same path as the launch
        // intent.
        handleIntentLink(intent)
    }

    private fun handleIntentLink(intent: Intent) {
        val action = intent.action
        val data = intent.data
        val shareId = data?.getQueryParameter("share_id")
        val name = data?.getQueryParameter("name")
        val host = data?.authority
        // dream_action links need share_id and produce a payload holding only share_id. For
        // example, host dream_action with share_id=42 gives a map of share_id to 42.
        if (host != null && host.startsWith("dream_action") && shareId != null) {
            // Only VIEW intents that were not relaunched from recents count, so reopening the app
            // from history does not replay an old link.
            if (Intent.ACTION_VIEW == action && !isLaunchedFromHistory(intent)) {
                pendingLinkData = object : HashMap<String, Any?>() {
                    init {
                        put("share_id", shareId)
                    }
                }
                // Sends now if Dart is listening; otherwise the payload is kept for onListen.
                sendPendingLinkData()
            }
        }
        // dream_call links need name, and share_id may be missing and is then stored as null. For
        // example, name=abc alone gives share_id null, name abc and action talk.
        if (host != null && host.startsWith("dream_call") && name != null) {
            if (Intent.ACTION_VIEW == action && !isLaunchedFromHistory(intent)) {
                pendingLinkData = object : HashMap<String, Any?>() {
                    init {
                        put("share_id", shareId)
                        put("name", name)
                        put("action", "talk")
                    }
                }
                // Replaces any unsent payload, then sends or holds it as above.
                sendPendingLinkData()
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

    }

}
