// Stand-in for the observer interface of ByteDance's AppLog SDK (obfuscated name, as called):
// a ids loaded, b remote ids, c A/B vids changed, d remote config, e A/B config.
package com.bytedance.applog;

import org.json.JSONObject;

public interface d_2 {
    void a(String firstId, String secondId, String thirdId);

    void b(boolean changed, String id1, String id2, String id3, String id4, String id5, String id6);

    void c(String vids, String extraVids);

    void d(boolean changed, JSONObject config);

    void e(boolean changed, JSONObject config);
}
