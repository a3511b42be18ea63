/*
 * Checks the whole shell as the game starts it: startGame builds and resumes the activity through
 * ShellTestBase, and each test then reads what the plugins logged, the result kept by the game's
 * receiver, or the device info JSON.
 */
package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quabedex.avengerswars.FCMInstanceService;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ShellTest extends ShellTestBase {
    @Test
    public void startCreatesThePresentPluginsAndHandsThemTheLifecycle() {
        startGame();
        // This pause is what puts onPause after init and onResume in the TalkingData log below.
        controller.pause();
        assertNotNull(plugin("PluginTalkingData"));
        assertNotNull(plugin("PluginWechat"));
        assertNotNull(plugin("PluginAppsflyer"));
        assertNotNull(plugin("PluginApkObb"));
        // No PluginFacebook instance exists after start, so its lookup gives null.
        assertNull(plugin("PluginFacebook"));
        assertEquals(List.of("init placeholder-talkingdata-app-id placeholder-channel", "onResume", "onPause"),
                logs("TalkingDataGA"));
        assertTrue(logs("AppsFlyer").containsAll(List.of("init placeholder-appsflyer-app-id", "startTracking")));
        assertTrue(logs("MicroMsg.SDK.WXApiImplV10").contains("register app failed for wechat app signature check failed"));
    }

    @Test
    public void aCommandReachesTheNamedPluginAndItsResultTheGame() throws Exception {
        startGame();
        // WeChat is not installed, so the WeChat plugin refuses with its own toast.
        PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWechat").sendCommand(5, 4, new JSONObject());
        // The receiver stores code and msg joined by a space, so code 4 with a null msg reads "4
        // null"; awaitResult idles the main looper because results are posted there.
        assertEquals("4 null", awaitResult(5));
        assertEquals("微信应用注册失败，请检查配置！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firebaseTokenRefreshStoresTheTokenInTheDeviceInfo() throws Exception {
        startGame();
        // Creating and then starting the service is expected to store the current Firebase token
        // under fireBaseToken in the JSON that getDeviceInfo returns.
        Robolectric.buildService(FCMInstanceService.class).create().startCommand(0, 1);
        String token = new JSONObject(VelverelActivity.getDeviceInfo()).getString("fireBaseToken");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
    }
}
