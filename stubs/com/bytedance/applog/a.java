// Stand-in for ByteDance's AppLog SDK (obfuscated name, as called), which no registry serves:
// a(observer) adds an observer, b(context) starts a session, c(id) sets the user, d(event, params)
// records an event, g() gives the session id. There is no server here: the A/B config it holds
// is an empty JSON object, and each event is kept in events and written to the log.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class a {
    private static final String TAG = "AppLog";
    public static final List<d_2> observers = new ArrayList<>();
    public static final List<JSONObject> events = new ArrayList<>();
    private static final JSONObject abConfig = new JSONObject();
    private static String ssid = "";
    private static String userId;

    public static void a(d_2 observer) {
        observers.add(observer);
    }

    /** Starts the SDK for this app: a new session with fresh ids, told to the observers. */
    public static void b(Context context) {
        String deviceId = UUID.randomUUID().toString();
        String installId = UUID.randomUUID().toString();
        ssid = UUID.randomUUID().toString();
        Log.d(TAG, "started for " + context.getPackageName() + ", ssid " + ssid);
        for (d_2 observer : new ArrayList<>(observers)) {
            observer.a(deviceId, installId, ssid);
            observer.e(false, abConfig);
        }
    }

    public static void c(String id) {
        userId = id;
        Log.d(TAG, "user " + id);
    }

    public static void d(String event, JSONObject params) throws JSONException {
        JSONObject record = new JSONObject().put("event", event).put("user", userId).putOpt("params", params);
        events.add(record);
        Log.d(TAG, "event " + record);
    }

    public static String g() {
        return ssid;
    }
}
