/*
 * Activity for WeChat payment callbacks. onCreate and onNewIntent pass the intent to PluginWechat,
 * found by name, with this activity as handler. Requests open KozActivity. onResp forwards only
 * responses of type COMMAND_PAY_BY_WX to the plugin and finishes afterwards. Other response types
 * are only logged and leave the activity open.
 */
package com.quabedex.avengerswars.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velverel.game.KozActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWechat;
import com.velverel.plugin.helper.MoYuLog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private PluginWechat plugin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            plugin = (PluginWechat) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWechat");
            if (plugin == null) {
                finish();
            } else {
                // The activity finishes when handleIntent returns false. Otherwise it waits for
                // onResp or onReq.
                if (!plugin.handleIntent(getIntent(), this)) {
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this new delivery, not the intent that first created
        // the activity.
        setIntent(intent);
        PluginWechat plugin = (PluginWechat) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWechat");
        if (plugin == null) {
            finish();
        } else {
            plugin.handleIntent(getIntent(), this);
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Log.e("PluginWechat", "onReq");
        try {
            // Any request opens KozActivity. Start failures are swallowed, and finish() still
            // runs.
            Intent intent = new Intent(this, KozActivity.class);
            this.startActivity(intent);
        } catch (Exception e) {

        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // errCode is logged for every response before its type is checked.
        Log.d("PluginWechat", "onPayFinish, errCode = " + resp.errCode);
        // Only payment responses reach the plugin. For any other type the activity neither
        // forwards the response nor finishes.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            MoYuLog.i("支付回调");
            Log.e("PluginWechat", "onResp");
            PluginWechat plugin = (PluginWechat) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWechat");
            if (plugin != null) {
                plugin.onResp(resp);
            }
            finish();
        }
    }
}
