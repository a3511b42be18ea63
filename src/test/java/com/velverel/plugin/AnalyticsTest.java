/*
 * Drives the analytics plugins directly with the game's command shape (func 3, a ctype and a
 * params object) and compares what they log under their tags with exact expected lists. startGame
 * in the @Before has already created the plugins and passed them Create and Resume. So a test
 * either clears the log first or expects those start lines. Hiding the splash is checked by
 * counting the content frame's children.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.velverel.game.ShellTestBase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** What the game sends reaches the analytics services, as their stand-ins log it. */
public class AnalyticsTest extends ShellTestBase {
    @Before
    public void start() {
        startGame();
    }

    private static JSONObject event(String ctype, String params) throws Exception {
        // The params text is parsed here, so malformed test JSON fails the test at once and never
        // reaches a plugin.
        return new JSONObject().put("ctype", ctype).put("params", new JSONObject(params));
    }

    private int splashViews() {
        // hideSplash removes the view in a posted runnable, so the looper must run before
        // counting; the tests expect 1 while the splash shows and 0 after.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
    }

    @Test
    public void talkingDataReportsTheGamesEvents() throws Exception {
        PluginTalkingData td = plugin("PluginTalkingData");
        // Clears the init and lifecycle lines from start, so the list below holds only what these
        // calls log.
        ShadowLog.clear();
        td.sendCommand(1, 3, event("userinfo", "{\"uid\":\"u1\",\"sid\":\"s1\",\"ltype\":\"facebook\",\"level\":3}"));
        // A second userinfo is expected to log only setLevel 4, with no setAccount, setGameServer
        // or account type.
        td.sendCommand(2, 3, event("userinfo", "{\"uid\":\"u2\",\"sid\":\"s2\",\"ltype\":\"gamecenter\",\"level\":4}"));
        // register is expected to log nothing at all.
        td.sendCommand(3, 3, event("register", "{\"uid\":\"u1\"}"));
        td.sendCommand(4, 3, event("levelup", "{\"lv\":5}"));
        td.onReward(new JSONObject("{\"number\":50,\"reason\":\"quest\"}"));
        td.onPurchase(new JSONObject("{\"item\":\"sword\",\"itemNumber\":2,\"itemPrice\":30}"));
        td.onUse(new JSONObject("{\"item\":\"potion\",\"itemNumber\":1}"));
        td.onGameTask(new JSONObject("{\"taskType\":\"Begin\",\"missionId\":\"m1\"}"));
        td.onGameTask(new JSONObject("{\"taskType\":\"Failed\",\"missionId\":\"m1\",\"cause\":\"timeout\"}"));
        // Only the facebook ltype gives setAccountType TYPE1; params show in map form as {lv=5},
        // and the reward and price numbers as doubles, 50.0 and 30.0.
        assertEquals(List.of("setAccount u1", "setGameServer s1", "setAccountType TYPE1", "setLevel 3", "setLevel 4",
                "onEvent levelup {lv=5}", "onReward 50.0 quest", "onPurchase sword 2 30.0", "onUse potion 1",
                "mission onBegin m1", "mission onFailed m1 timeout"), logs("TalkingDataGA"));

        assertEquals(1, splashViews());
        // hideLogo hides the splash instead of logging an event, so the line count stays at 11.
        td.sendCommand(5, 3, event("hideLogo", "{}"));
        assertEquals(0, splashViews());
        assertEquals(11, logs("TalkingDataGA").size());
    }

    @Test
    public void talkingDataInitsOnceAndDropsWhatItCannotRead() throws Exception {
        PluginTalkingData td = plugin("PluginTalkingData");
        // A second Create after the one from start must add no init line, so the list still begins
        // with a single init and onResume.
        td.onLifeCycle(ActivityLifeCycle.Create, null);
        // A levelup with no params object is dropped without a log line.
        td.sendCommand(1, 3, new JSONObject("{\"ctype\":\"levelup\"}"));
        // The weibo ltype maps to no account type, so no setAccountType line follows
        // setGameServer.
        td.sendCommand(2, 3, event("userinfo", "{\"uid\":\"u1\",\"sid\":\"s1\",\"ltype\":\"weibo\",\"level\":2}"));
        assertEquals(List.of("init placeholder-talkingdata-app-id placeholder-channel", "onResume",
                "setAccount u1", "setGameServer s1", "setLevel 2"), logs("TalkingDataGA"));
    }

    @Test
    public void talkingDataAppAnalyticsReportsTheGamesEventsWhenRegisteredByPath() throws Exception {
        // The main activity is already set, so registering creates the plugin at once and the
        // lookup below finds it.
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginTalkingData1");
        InterfacePlugin td = plugin("PluginTalkingData1");
        td.onLifeCycle(ActivityLifeCycle.Create, null);
        // Two Creates still give a single init and a single setReportUncaughtExceptions line.
        td.onLifeCycle(ActivityLifeCycle.Create, null);
        td.sendCommand(1, 3, event("userinfo", "{\"uid\":\"u1\",\"ltype\":\"gamecenter\",\"name\":\"Ann\"}"));
        // A second userinfo for the same uid, now weibo, is expected to log no second onLogin.
        td.sendCommand(2, 3, event("userinfo", "{\"uid\":\"u1\",\"ltype\":\"weibo\",\"name\":\"Ann\"}"));
        td.sendCommand(3, 3, event("register", "{\"uid\":\"u1\"}"));
        td.sendCommand(4, 3, event("levelup", "{\"lv\":5}"));
        // As with PluginTalkingData, a levelup lacking params logs nothing.
        td.sendCommand(5, 3, new JSONObject("{\"ctype\":\"levelup\"}"));
        assertEquals(List.of("init placeholder-talkingdata-app-id placeholder-channel", "setReportUncaughtExceptions true",
                "onLogin u1 TYPE2 Ann", "onEvent levelup levelup {lv=5}"), logs("TCAgent"));
        td.sendCommand(6, 3, event("hideLogo", "{}"));
        assertEquals(0, splashViews());
    }

    @Test
    public void appsFlyerReportsTheGamesEventsUnderItsNames() throws Exception {
        PluginAppsflyer af = plugin("PluginAppsflyer");
        // The new appId takes effect at the next Create, giving a second init line with devkey-2
        // after the one from start.
        af.changeConfigs(new JSONObject("{\"appId\":\"devkey-2\"}"));
        af.onLifeCycle(ActivityLifeCycle.Create, null);
        assertEquals(List.of("init placeholder-appsflyer-app-id", "init devkey-2"),
                logs("AppsFlyer").stream().filter(m -> m.startsWith("init")).toList());
        ShadowLog.clear();
        af.sendCommand(1, 3, event("userinfo", "{\"uid\":\"u1\"}"));
        af.sendCommand(2, 3, event("overbuy", "{\"success\":1,\"price\":6,\"itemId\":\"gem\",\"currency\":\"USD\"}"));
        // Only the overbuy with success 1 becomes af_purchase; this one logs nothing, which is why
        // index 3 already holds the retention event.
        af.sendCommand(3, 3, event("overbuy", "{\"success\":0,\"price\":6,\"itemId\":\"gem\",\"currency\":\"USD\"}"));
        af.sendCommand(4, 3, event("dayretention", "{\"day\":7}"));
        af.sendCommand(5, 3, event("baseachieved", "{\"level\":3}"));
        af.sendCommand(6, 3, event("goldnums", "{\"gold\":5}"));
        af.sendCommand(7, 3, event("register", "{\"uid\":\"u1\"}"));
        af.sendCommand(8, 3, event("login", "{}"));
        af.sendCommand(9, 3, event("share", "{}"));
        af.sendCommand(10, 3, new JSONObject("{\"ctype\":\"login\"}"));
        List<String> sent = logs("AppsFlyer");
        // userinfo sets the customer user id and then tracks af_activate with its params.
        assertEquals(List.of("setCustomerUserId u1", "trackEvent af_activate {uid=u1}"), sent.subList(0, 2));
        // The purchase map's key order is not fixed, so each field is checked on its own.
        assertTrue(sent.get(2).startsWith("trackEvent af_purchase {"));
        assertTrue(sent.get(2).contains("af_revenue=6.0") && sent.get(2).contains("af_content_id=gem")
                && sent.get(2).contains("af_currency=USD"));
        // Names follow the params: day 7 gives af_7dayretention, level 3 gives
        // af_level_3baseachieved, gold 5 gives af_5Kgoldnumber. login becomes af_loginloading,
        // share keeps its name, and register and the login without params log nothing.
        assertEquals(List.of("trackEvent af_7dayretention {day=7}", "trackEvent af_level_3baseachieved {level=3}",
                "trackEvent af_5Kgoldnumber {gold=5}", "trackEvent af_loginloading {}", "trackEvent share {}"),
                sent.subList(3, sent.size()));
    }
}
