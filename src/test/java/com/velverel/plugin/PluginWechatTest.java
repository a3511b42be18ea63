/*
 * Exercises the WeChat plugin inside Robolectric. The @Before installs a com.tencent.mm package
 * signed with the signature the SDK itself expects, reads it by reflection, and starts one local
 * HTTP server for the login and order endpoints. Each test sends a command and waits for the app
 * to start WeChat. It then plays WeChat's answer by calling onResp on a callback activity and
 * reads the result the game's receiver got. Func 1 is share, 4 login and 0 pay. A request left
 * pending makes the next command answer 2 until a Resume cancels it.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.quabedex.avengerswars.wxapi.WXEntryActivity;
import com.quabedex.avengerswars.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.velverel.game.KozActivity;
import com.velverel.game.ShellTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * WeChat is a package com.tencent.mm with WeChat's signature, answering through the callback
 * activities; the game's login and order servers are one server on 127.0.0.1.
 */
public class PluginWechatTest extends ShellTestBase {
    private HttpServer server;
    private final Map<String, String> orderForm = new HashMap<>();
    private PluginWechat wechat;

    @Before
    public void installWeChatAndStart() throws Exception {
        // The signature is read from the SDK's own field, so the installed package passes its
        // check without the value appearing here.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);

        // Port 0 lets the system choose a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", exchange -> {
            // Cuts the code parameter out of the query string. A code starting with ok gets a user
            // with id openid-<code> and a name holding quotes; any other code gets error 40029
            // with its errmsg.
            String code = exchange.getRequestURI().getQuery().replaceAll(".*code=([^&]*).*", "$1");
            String body = code.startsWith("ok")
                    ? "{\"code\":0,\"id\":\"openid-" + code + "\",\"name\":\"Player \\\"" + code + "\\\"\"}"
                    : "{\"code\":40029,\"errmsg\":\"invalid code " + code + "\"}";
            answer(exchange, body);
        });
        server.createContext("/order", exchange -> {
            // Decodes the urlencoded form into orderForm for the pay test to inspect; split with
            // limit 2 keeps any '=' inside a value.
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                orderForm.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            // The prepay id carries product and uid, so the WeChat intent shows both were posted.
            answer(exchange, "{\"appid\":\"wx0000000000000000\",\"partnerid\":\"1900000109\",\"prepayid\":\"prepay-"
                    + orderForm.get("product") + "-" + orderForm.get("uid")
                    + "\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}");
        });
        server.start();
        startGame();
        wechat = plugin("PluginWechat");
        // clientId 7 is expected to reach the order form as the string "7".
        wechat.changeConfigs(new JSONObject().put("loginUrl", url("/login")).put("generateUrl", url("/order")).put("clientId", 7));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the app opens WeChat, and gives that intent. */
    private Intent awaitWeChat() {
        // getNextStartedActivity gives null until the app starts something, so await keeps idling
        // the looper; each call also consumes the intent it returns.
        Intent intent = await("start of WeChat", () -> shadowOf(activity).getNextStartedActivity());
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent;
    }

    /** WeChat's answer, as the SDK hands it to the callback activity. */
    private void weChatAnswers(Class<? extends Activity> callback, BaseResp resp) {
        ((IWXAPIEventHandler) Robolectric.buildActivity(callback).create().get()).onResp(resp);
    }

    private static <T extends BaseResp> T resp(T resp, int errCode) {
        resp.errCode = errCode;
        return resp;
    }

    /** WeChat Pay's answer: unpaid unless the test says paid. */
    private static PayResp payResp(boolean paid) {
        return resp(new PayResp(), paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
    }

    @Test
    public void linkShareReportsWeChatsAnswer() throws Exception {
        JSONObject link = new JSONObject("{\"url\":\"http://example.invalid/news\",\"text\":\"Join me\"}");
        // Each pair maps WeChat's errCode to the game's code: OK to 0, user cancel to 2, send
        // failed to 4.
        int[][] answers = {{BaseResp.ErrCode.ERR_OK, 0}, {BaseResp.ErrCode.ERR_USER_CANCEL, 2}, {BaseResp.ErrCode.ERR_SENT_FAILED, 4}};
        for (int i = 0; i < answers.length; i++) {
            wechat.sendCommand(i, 1, link);
            // The share travels as extras of the start intent; title and thumbnail bytes show the
            // text and a thumbnail were packed.
            Bundle sent = awaitWeChat().getExtras();
            assertEquals("Join me", sent.getString("_wxobject_title"));
            assertTrue(sent.getByteArray("_wxobject_thumbdata").length > 0);
            weChatAnswers(WXEntryActivity.class, resp(new SendMessageToWX.Resp(), answers[i][0]));
            // The loop index is the request code, so each round's answer is looked up apart.
            assertEquals(answers[i][1] + " null", awaitResult(i));
        }
    }

    @Test
    public void imageOnlyShareSendsTheImage() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (OutputStream out = new FileOutputStream(image)) {
            // An 8x8 PNG in the cache dir gives the image share a real file to decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        wechat.sendCommand(1, 1, new JSONObject().put("image", image.getPath()));
        Bundle sent = awaitWeChat().getExtras();
        assertTrue(sent.getByteArray("_wximageobject_imageData").length > 0);
        weChatAnswers(WXEntryActivity.class, resp(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK));
        assertEquals("0 null", awaitResult(1));
    }

    @Test
    public void loginAsksTheLoginServerWithWeChatsCode() throws Exception {
        wechat.sendCommand(1, 4, new JSONObject());
        assertEquals("snsapi_userinfo", awaitWeChat().getExtras().getString("_wxapi_sendauth_req_scope"));
        SendAuth.Resp auth = resp(new SendAuth.Resp(), BaseResp.ErrCode.ERR_OK);
        // A code starting with ok makes the server return a user; the result is "0 " plus that
        // JSON, hence substring(2).
        auth.code = "ok42";
        weChatAnswers(WXEntryActivity.class, auth);
        JSONObject user = new JSONObject(awaitResult(1).substring(2));
        assertEquals("openid-ok42", user.getString("id"));
        // The quoted name survives the JSON round trip intact.
        assertEquals("Player \"ok42\"", user.getString("name"));

        wechat.sendCommand(2, 4, new JSONObject());
        awaitWeChat();
        // Reusing the Resp with a code the server rejects yields 40029, which the game gets as
        // code 4 with the errmsg.
        auth.code = "expired";
        weChatAnswers(WXEntryActivity.class, auth);
        assertEquals("4 invalid code expired", awaitResult(2));

        // A login that the user cancels leaves no login in flight: Resume cancels the next stuck request.
        wechat.sendCommand(3, 4, new JSONObject());
        awaitWeChat();
        weChatAnswers(WXEntryActivity.class, resp(new SendAuth.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("2 null", awaitResult(3));
        // An empty share stays pending, and gets its code 2 only from the pause and resume below.
        wechat.sendCommand(4, 1, new JSONObject());
        controller.pause().resume();
        assertEquals("2 null", awaitResult(4));
    }

    @Test
    public void payPostsTheOrderAndSendsThePayReqToWeChat() throws Exception {
        JSONObject order = new JSONObject("{\"product\":\"gem_60\",\"uid\":\"u9\",\"sid\":\"s2\",\"plat\":\"android\",\"ext\":\"x\",\"lan\":\"zh\"}");
        // Pay posts the order to generateUrl and sends the returned prepayid to WeChat; the form
        // also carries clientId, func wechat and the order's fields.
        wechat.sendCommand(1, 0, order);
        Bundle sent = awaitWeChat().getExtras();
        assertEquals("prepay-gem_60-u9", sent.getString("_wxapi_payreq_prepayid"));
        assertEquals("7", orderForm.get("clientId"));
        assertEquals("wechat", orderForm.get("func"));
        assertEquals("s2", orderForm.get("sid"));
        assertEquals("zh", orderForm.get("lan"));
        weChatAnswers(WXPayEntryActivity.class, payResp(true));
        assertEquals("0 null", awaitResult(1));

        wechat.sendCommand(2, 0, order);
        awaitWeChat();
        weChatAnswers(WXPayEntryActivity.class, payResp(false));
        // An unpaid answer must not give code 0; its exact code is left open.
        assertFalse(awaitResult(2).startsWith("0"));

        order.remove("lan");
        wechat.sendCommand(3, 0, order);
        // Without lan the order is answered with code 4 and a JSON reason.
        assertEquals("4 {\"reason\":\"JSON format error\"}", awaitResult(3));
    }

    @Test
    public void aPendingRequestMakesTheNextCommandBusyAndResumeCancelsIt() throws Exception {
        // A share with neither link nor image stays pending.
        wechat.sendCommand(1, 1, new JSONObject());
        // With request 1 pending, this login is answered at once with code 2.
        wechat.sendCommand(2, 4, new JSONObject());
        assertEquals("2 null", awaitResult(2));
        // Resume cancels the pending share, which then also gets code 2.
        controller.pause().resume();
        assertEquals("2 null", awaitResult(1));
    }

    @Test
    public void callbackActivitiesCloseOnForeignIntentsAndOpenTheGameOnRequests() {
        // Built without a WeChat intent, the callback activity finishes itself during create.
        Activity callback = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        assertTrue(callback.isFinishing());

        ((IWXAPIEventHandler) callback).onReq(new SendAuth.Req());
        // A request from WeChat makes it start the game's KozActivity.
        Intent opened = shadowOf(callback).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(KozActivity.class.getName(), opened.getComponent().getClassName());
    }
}
