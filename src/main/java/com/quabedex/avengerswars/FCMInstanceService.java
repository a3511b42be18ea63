/*
 * Receives Firebase instance-ID token refreshes, logs the new token and stores it as the
 * "fireBaseToken" device info entry through VelverelActivity.setDeviceInfo.
 */
package com.quabedex.avengerswars;

import android.app.Activity;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.helper.MoYuLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceService extends FirebaseInstanceIdService {
    private Activity mContext;
    private static final String TAG = "FCMInstanceService";

    @Override
    public void onTokenRefresh() {
        // The token is read inside the refresh callback, so each refresh overwrites the stored
        // value with the current token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        MoYuLog.i("FCMInstanceServiceRefreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        mContext = PluginUtils.getInstance().getMainActivity();
        VelverelActivity.setDeviceInfo("fireBaseToken", token);
    }
}
