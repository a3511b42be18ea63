package com.velverel.plugin;

/**
 * The main activity's lifecycle events that PluginUtils hands on to every plugin.
 */
public enum ActivityLifeCycle {
    /**
     * Create carries the saved state, and the others are handed on with null.
     */
    Create, Resume, Pause, Destroy
}
