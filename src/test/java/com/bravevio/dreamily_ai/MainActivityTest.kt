/*
 * Drives MainActivity under Robolectric, with DartExecutor playing the Dart side. Each test gets a
 * fresh activity launched by a link, calls channel methods and checks replies, device state and
 * what Android sent to Dart. Results that are posted to the main looper appear only after sent(),
 * which idles the looper and then empties the record, so every check sees only messages newer than
 * the last one.
 */
package com.bravevio.dreamily_ai

import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatDelegate
import com.bravevio.app.wxapi.WXPayEntryActivity
import com.bytedance.applog.a
import com.carrier.onetap.OneTapAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = "com.bravevio.app"
    /**
     * The launch link share_id=7 is held until a test listens on the deeplink channel.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java, link("dream_action?share_id=7")).setup()
    private val activity = controller.get()
    private val dart = activity.flutterEngine!!.dartExecutor

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse("dreamily://$uri"))
    /**
     * Returns the handler's reply, or DartExecutor.NO_REPLY when the handler never answers.
     */
    private fun call(channel: String, method: String, arguments: Any? = null) = dart.call(channel, method, arguments)
    private fun sent(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        // The channel is cut to what follows its first slash, so "com.bravevio.app/deeplink"
        // prints as "deeplink" and "android/back/desktop" as "back/desktop".
        return dart.sent.map { "${it.channel.substringAfter('/')} ${it.name} ${it.arguments}" }.also { dart.sent.clear() }
    }

    @Test
    fun startHandlesEveryChannelWithTransparentBars() {
        // Thirteen handlers must be registered by the time setup has run onCreate.
        assertEquals(13, dart.handlers.size)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertEquals(Color.TRANSPARENT, activity.window.navigationBarColor)
    }

    @Test
    fun flavorBackDesktopAndOpenMarket() {
        // The flavor channel answers "foreign" whatever the method name.
        assertEquals("foreign", call("flavor", "any"))
        assertEquals(true, call("android/back/desktop", "backDesktop"))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertEquals(true, call("$app/openMarket", "openMarket"))
        assertEquals("market://details?id=$app", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun launchLinkWaitsForDartThenLinksGoOnceEach() {
        // Nothing goes out before Dart listens, though the activity was launched with a link.
        assertEquals(listOf<String>(), sent())
        dart.listen("$app/deeplink")
        // A second listen must not resend the launch link.
        dart.listen("$app/deeplink")
        controller.newIntent(link("dream_call?name=Luna"))
        // A dream_call link with a name is sent with action=talk and share_id=null.
        assertEquals(listOf("deeplink event {share_id=7}", "deeplink event {share_id=null, name=Luna, action=talk}"), sent())
    }

    @Test
    fun newerLinkReplacesUnsentOneAndHistoryOrIncompleteLinksSendNothing() {
        controller.newIntent(link("dream_action?share_id=8"))
        // A link relaunched from history is dropped.
        controller.newIntent(link("dream_action?share_id=9").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        // A dream_call without a name is dropped and does not replace the queued link.
        controller.newIntent(link("dream_call?share_id=9"))
        dart.listen("$app/deeplink")
        // share_id=8 replaced the unsent launch link 7, so only it arrives.
        assertEquals(listOf("deeplink event {share_id=8}"), sent())
    }

    @Test
    fun initStartsAnalyticsSessionAndDartHearsItsConfig() {
        dart.listen("$app/appLog_observer")
        // The session id Dart reads before init, compared with the one after.
        val before = call("$app/dataFinder_ssid", "getDataFinderSSID")
        assertEquals(true, call("android/init", "init"))
        // Starting the session hands the observer an empty A/B config, which reaches Dart as {}.
        assertEquals(listOf("appLog_observer event {}"), sent())
        assertNotEquals(before, a.g())
        assertEquals(a.g(), call("$app/dataFinder_ssid", "getDataFinderSSID"))
        // A null config from the SDK is forwarded to Dart as a null event.
        a.observers.last().e(false, null)
        assertEquals(listOf("appLog_observer event null"), sent())
    }

    @Test
    fun trackSetsUserAndLogsEventsWithTypedParameters() {
        assertEquals(true, call("$app/track", "setUserID", "u1"))
        val parameters = hashMapOf("n" to 3, "x" to 3.5, "b" to true, "z" to null)
        assertEquals(true, call("$app/track", "logEvent", hashMapOf("event" to "open", "parameters" to parameters)))
        // In this result, n stays a number, while x, b and the null z arrive as strings.
        assertEquals("""{"event":"open","user":"u1","params":{"b":"true","n":3,"x":"3.5","z":"null"}}""", "${a.events.last()}")
        call("$app/track", "logEvent", hashMapOf("event" to "close"))
        // With no parameters, putOpt leaves out the params key, and the user set earlier is still
        // attached.
        assertEquals("""{"event":"close","user":"u1"}""", "${a.events.last()}")
    }

    @Test
    fun loginAnswersWithTokenOrFailureForThePageThatAsked() {
        assertEquals(true, call("$app/login", "getVerifyToken", hashMapOf("from" to "mine")))
        assertTrue(sent().single().startsWith("login getVerifyTokenSuccess {from=mine, token=token-"))
        assertTrue(OneTapAuth.isPageShown())
        call("$app/login", "quitLoginPage")
        assertFalse(OneTapAuth.isPageShown())
        // Without a ready SIM, the next request fails with the carrier's error, tagged with the
        // asking page.
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_ABSENT)
        call("$app/login", "getVerifyToken", hashMapOf("from" to "vip"))
        assertEquals(listOf("login getVerifyTokenFail {from=vip, error=no SIM card ready}"), sent())
    }

    @Test
    fun audioRoutesAndMutes() {
        val audio = activity.getSystemService(AudioManager::class.java)!!
        assertEquals(true, call("$app/audioPlugin", "changeToSpeaker"))
        assertTrue(audio.isSpeakerphoneOn)
        call("$app/audioPlugin", "changeToReceiver")
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        call("$app/audioPlugin", "changeToBluetoothHeadset")
        assertTrue(audio.isBluetoothScoOn)
        // Called with no argument, muteAudio mutes and reports true.
        call("$app/audioPlugin", "muteAudio")
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertEquals(listOf("audioPlugin audioMuted true"), sent())
    }

    @Test
    fun darkModeDarkLightOrFollowSystem() {
        // A null mode means following the system.
        for ((mode, night) in listOf("dark" to AppCompatDelegate.MODE_NIGHT_YES, "light" to AppCompatDelegate.MODE_NIGHT_NO, null to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
            assertEquals(true, call("$app/darkMode", "changeDarkMode", mode))
            assertEquals(night, AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun speechWaitsForTheEngineAndReportsProgress() {
        assertEquals(true, call("$app/synthesisPlugin", "startSpeakText", hashMapOf("text" to "Hi", "messageId" to "m1")))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Only when the engine reports its start is the text queued before it spoken, and Dart
        // then hears start and done for m1.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("synthesisPlugin speakStart m1", "synthesisPlugin speakDone m1"), sent())
        call("$app/synthesisPlugin", "startSpeakSSMLText", hashMapOf("ssml" to "<speak>Hi</speak>", "messageId" to "m2"))
        // The SSML goes to the engine unchanged, as plain text.
        assertEquals("<speak>Hi</speak>", tts.lastSpokenText)
        call("$app/synthesisPlugin", "stopSpeakText")
        assertTrue(tts.isStopped)
    }

    @Test
    fun payAsksWeChatAndAlipayUnpaid() {
        val order = hashMapOf("appid" to "a", "partnerid" to "p", "prepayid" to "i", "package" to "k", "noncestr" to "n", "timestamp" to "1", "sign" to "s")
        // WeChat's sendReq answers false here, so Dart is told the request was not sent.
        assertEquals(false, call("$app/pay", "weixinPay", order))
        assertEquals(true, call("$app/pay", "aliPay", hashMapOf("orderInfo" to "app_id=1")))
        // Alipay answers on its own thread. This waits up to 100 rounds of 50 ms, idling the
        // looper each time so the runOnUiThread callback can log.
        for (i in 1..100) if (ShadowLog.getLogsForTag("BridgeCallback").isEmpty()) { Thread.sleep(50); sent() }
        assertTrue(ShadowLog.getLogsForTag("BridgeCallback").single().msg.contains("resultStatus"))
    }

    @Test
    fun weChatResponseBecomesPaySuccessOrPayFailUntilDestroy() {
        // Code 0 (ERR_OK) gives paySuccess, and -2 gives payFail.
        for (code in listOf(0, -2)) {
            Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().onResp(PayResp().apply { errCode = code })
        }
        assertEquals(listOf("pay paySuccess null", "pay payFail null"), sent())
        // After MainActivity is destroyed, a WeChat response no longer reaches Dart.
        controller.destroy()
        Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().onResp(PayResp())
        assertEquals(listOf<String>(), sent())
    }
}
