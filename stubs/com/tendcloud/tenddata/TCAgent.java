/*
 * Stand-in for the TalkingData app analytics SDK, which no registry here serves: each call only
 * logs what it would report, under the tag "TCAgent".
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TCAgent {
    static final String TAG = "TCAgent";
    /**
     * Ignored here, since every call logs; in the real SDK it switches the SDK's own logging.
     */
    public static boolean LOG_ON = false;

    public static void init(Context context, String appId, String channelId) {
        Log.i(TAG, "init " + appId + " " + channelId);
    }

    public static void setReportUncaughtExceptions(boolean report) {
        Log.i(TAG, "setReportUncaughtExceptions " + report);
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onLogin(String accountId, TDAccount.AccountType type, String name) {
        Log.i(TAG, "onLogin " + accountId + " " + type + " " + name);
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, Object> params) {
        Log.i(TAG, "onEvent " + eventId + " " + label + " " + params);
    }
}
