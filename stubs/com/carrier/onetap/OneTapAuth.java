// Stand-in for the carrier's one-tap number login service, a sign-in service that can't be had
// here. getToken shows its login page and answers on the main thread with a token of its own
// making, or with a failure where the phone has no ready SIM card whose number it could vouch for.
// quitLoginPage closes the page.
package com.carrier.onetap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.util.UUID;

public final class OneTapAuth {
    public interface Listener {
        void onResult(String token, String error);
    }

    private static boolean pageShown;

    public static void getToken(Context context, Listener listener) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean simReady = telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
        pageShown = simReady;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (simReady) listener.onResult("token-" + UUID.randomUUID(), null);
            else listener.onResult(null, "no SIM card ready");
        });
    }

    public static void quitLoginPage() {
        pageShown = false;
    }

    public static boolean isPageShown() {
        return pageShown;
    }
}
