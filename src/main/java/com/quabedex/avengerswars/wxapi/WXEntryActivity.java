/*
 * Activity for WeChat Open SDK callbacks. It looks up PluginWechat by name from PluginUtils and
 * passes it the delivered intent, with this activity as the IWXAPIEventHandler. WeChat events
 * arrive back here through onReq and onResp. Requests open KozActivity, responses are forwarded to
 * the plugin, and both paths end with finish().
 */
package com.quabedex.avengerswars.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velverel.game.KozActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWechat;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private PluginWechat plugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A null lookup or any exception finishes the activity at once, since nothing can take
            // the intent.
            plugin = (PluginWechat) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWechat");
            if (plugin == null) {
                finish();
            } else {
                // The activity closes when handleIntent returns false. On true it stays open until
                // a callback finishes it.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (plugin != null) {
            // Uses the field set in onCreate, which stays null if the lookup there failed.
            plugin.handleIntent(data, this);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this new intent rather than the one that created the
        // activity.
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
    public void onReq(BaseReq baseReq) {
        Log.e("PluginWechat", "onReq");
        try {
            // Any request opens KozActivity. A failure to start it is ignored, and the activity
            // finishes either way.
            Intent intent = new Intent(this, KozActivity.class);
            startActivity(intent);
        } catch (Exception e) {

        }
        finish();
    }


    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("PluginWechat", "onResp");
        // The plugin is looked up again instead of reusing the field.
        PluginWechat plugin = (PluginWechat) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWechat");
        if (plugin != null) {
            plugin.onResp(baseResp);
        }
        finish();
    }

}
