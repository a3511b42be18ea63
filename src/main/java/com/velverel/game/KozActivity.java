/*
 * Launch activity for the game: it calls NetController.destroyInstance(0), then registers seven
 * plugin class paths with the shared PluginUtils, all before the base activity's own onCreate
 * runs.
 */
package com.velverel.game;

import android.os.Bundle;

import com.velverel.koz.NetController;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

public class KozActivity extends VelverelActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NetController.destroyInstance(0);
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginTalkingData");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFacebook");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginWechat");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginAppsflyer");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFirebase");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginGoogleAnalytics");
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginApkObb");
		// Called last so that every registration above is already in place when the base class's
		// creation logic runs.
		super.onCreate(savedInstanceState);
	}
}
