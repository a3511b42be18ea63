package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * What the game calls on a plugin, and what the main activity hands on to it. A plugin answers a
 * command with PluginUtils.onPluginResultAsync(requestCode, code, msg).
 */
public interface InterfacePlugin {
    void setDebugMode(boolean debug);

    int getPluginFunc();

    String getPluginInfo();

    void changeConfigs(JSONObject params);

    /**
     * The plugin returns requestCode unchanged with its result, so the game can match each answer
     * to its command.
     */
    void sendCommand(int requestCode, int func, JSONObject params);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * For Create, otherParam is the saved state; for the other events it is null.
     */
    void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam);
}
