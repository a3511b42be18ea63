package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the game and the plugins. Plugins are registered by class path, such as
 * "com/velverel/plugin/PluginWechat", and created by reflection once the main activity is given;
 * a class path with no class in this build is logged and skipped. Results go to the game's one
 * receiver on the main thread.
 */
public class PluginUtils {
	private static final String TAG = "PluginUtils";
	/**
	 * This is created lazily under the class lock. The one instance outlives any activity, so
	 * registered paths carry over to a new main activity.
	 */
	private static PluginUtils mInstance;
	/**
	 * It is read afresh when each posted result runs. A receiver set after the post but before the
	 * run still gets that result.
	 */
	private static PluginResultListener mResultListener;

	private final List<String> mLifeCyclePaths = new ArrayList<String>();
	private final Map<String, InterfacePlugin> mPlugins = new LinkedHashMap<String, InterfacePlugin>();
	private Activity mMainActivity;

	/**
	 * The game's receiver of plugin results.
	 */
	public interface PluginResultListener {
		void onPluginResult(int requestCode, int code, String msg);
	}

	public static synchronized PluginUtils getInstance() {
		if (mInstance == null) {
			mInstance = new PluginUtils();
		}
		return mInstance;
	}

	public static void setResultListener(PluginResultListener listener) {
		mResultListener = listener;
	}

	/**
	 * Posts a result to the game's receiver on the main thread; callable from any thread.
	 */
	public static void onPluginResultAsync(final int requestCode, final int code, final String msg) {
		// Posting to the main looper is what lets plugins answer from worker threads.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				PluginResultListener listener = mResultListener;
				if (listener == null) {
					Log.w(TAG, "no result receiver for " + requestCode + " " + code + " " + msg);
				} else {
					listener.onPluginResult(requestCode, code, msg);
				}
			}
		});
	}

	/**
	 * Registers a plugin for the lifecycle events; once the main activity is given, it is created
	 * at once.
	 */
	public void registerLifeCycle(String classPath) {
		// A path is kept only once, so registering it again neither doubles its lifecycle events
		// nor makes a second instance.
		if (!mLifeCyclePaths.contains(classPath)) {
			mLifeCyclePaths.add(classPath);
		}
		// Before a main activity exists, the path only waits; setMainActivity creates it later.
		if (mMainActivity != null && !mPlugins.containsKey(classPath)) {
			createPlugin(classPath);
		}
	}

	/**
	 * Gives the main activity and creates each registered plugin for it.
	 */
	public void setMainActivity(Activity activity) {
		mMainActivity = activity;
		// Old instances are dropped, so each new activity gets fresh plugins.
		mPlugins.clear();
		// The loop runs over a copy, so a plugin that registers another one while it is being
		// built does not break the iteration.
		for (String classPath : new ArrayList<String>(mLifeCyclePaths)) {
			createPlugin(classPath);
		}
	}

	public Activity getMainActivity() {
		return mMainActivity;
	}

	public InterfacePlugin getPluginByName(String classPath) {
		return mPlugins.get(classPath);
	}

	private void createPlugin(String classPath) {
		try {
			// Slashes become dots to form the binary name, so "com/velverel/plugin/PluginWechat"
			// becomes "com.velverel.plugin.PluginWechat". The class needs an accessible
			// no-argument constructor.
			Class<?> cls = Class.forName(classPath.replace('/', '.'));
			mPlugins.put(classPath, (InterfacePlugin) cls.getDeclaredConstructor().newInstance());
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "no plugin " + classPath + " in this build, skipped");
		} catch (Exception e) {
			Log.e(TAG, "plugin " + classPath + " could not be created", e);
		}
	}

	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
		// The values are copied first, because a plugin may register another one during the call
		// and so change the map.
		for (InterfacePlugin plugin : new ArrayList<InterfacePlugin>(mPlugins.values())) {
			plugin.onLifeCycle(lifeCycle, otherParam);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every plugin gets every activity result, whatever its requestCode.
		for (InterfacePlugin plugin : new ArrayList<InterfacePlugin>(mPlugins.values())) {
			plugin.onActivityResult(requestCode, resultCode, data);
		}
	}
}
