package com.velverel.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velverel.plugin.ActivityLifeCycle;
import com.velverel.plugin.PluginUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the game activity. It gives PluginUtils the main activity, so that the registered
 * plugins are created, and hands them the lifecycle events and activity results. A splash covers
 * the screen until the game calls hideSplash; the device info filled by setDeviceInfo is what the
 * game reads through getDeviceInfo.
 */
public class VelverelActivity extends Activity {
	/**
	 * This is the latest created instance, and the static calls reach the activity through it.
	 * Before the first onCreate, hideSplash does nothing.
	 */
	private static VelverelActivity mActivity;
	/**
	 * It is shared by every instance and guarded by its own lock, because the static setter and
	 * getter can be called from any thread.
	 */
	private static final JSONObject mDeviceInfo = new JSONObject();
	private View mSplash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// A plain placeholder: the game's own splash and view belong to the engine.
		mSplash = new View(this);
		mSplash.setBackgroundColor(Color.rgb(24, 32, 64));
		addContentView(mSplash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The main activity is given before Create is handed on, so the plugins already exist when
		// Create reaches them.
		PluginUtils.getInstance().setMainActivity(this);
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Create, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Resume, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Pause, null);
	}

	@Override
	protected void onDestroy() {
		// Plugins hear Destroy before super runs, while the activity is still whole.
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Destroy, null);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	public static void hideSplash() {
		final VelverelActivity activity = mActivity;
		if (activity == null) {
			return;
		}
		// Views may only be changed on the UI thread. The null check makes a second call do
		// nothing.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.mSplash != null) {
					((ViewGroup) activity.mSplash.getParent()).removeView(activity.mSplash);
					activity.mSplash = null;
				}
			}
		});
	}

	public static void setDeviceInfo(String key, String value) {
		synchronized (mDeviceInfo) {
			try {
				// A repeated key replaces the earlier value.
				mDeviceInfo.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The device info as a JSON object string, for the game.
	 */
	public static String getDeviceInfo() {
		synchronized (mDeviceInfo) {
			return mDeviceInfo.toString();
		}
	}
}
