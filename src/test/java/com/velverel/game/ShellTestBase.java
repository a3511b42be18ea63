package com.velverel.game;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velverel.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts KozActivity as the program does, with a game receiver that keeps each result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestBase {
    /** requestCode to "code msg", as the game's receiver got them. */
    protected final Map<Integer, String> results = new ConcurrentHashMap<>();
    protected ActivityController<KozActivity> controller;
    protected KozActivity activity;

    protected void startGame() {
        // The receiver is set before the activity is built, so results posted during setup already
        // have somewhere to go.
        PluginUtils.setResultListener((requestCode, code, msg) -> {
            // This checks that onPluginResultAsync delivers results on the main looper.
            assertSame("results reach the game on the main thread", Looper.getMainLooper(), Looper.myLooper());
            // A later result for the same requestCode replaces the earlier one.
            results.put(requestCode, code + " " + msg);
        });
        // setup runs create, start and resume, so every plugin sees Create and then Resume.
        controller = Robolectric.buildActivity(KozActivity.class).setup();
        activity = controller.get();
    }

    @SuppressWarnings("unchecked")
    protected <T> T plugin(String name) {
        // The name is expanded to the registered class path. The cast is unchecked, so a wrong
        // type fails only at the caller.
        return (T) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/" + name);
    }

    /** Runs the main looper until the result for requestCode comes, for five seconds at most. */
    protected String awaitResult(int requestCode) {
        return await("a result for request " + requestCode, () -> results.get(requestCode));
    }

    /** Runs the main looper until found gives a value, for five seconds at most. */
    protected <T> T await(String what, Supplier<T> found) {
        // 500 rounds of a 10 ms sleep make five seconds. Each idle first runs any results that
        // have been posted.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the test then fails.
                break;
            }
        }
        fail("no " + what);
        return null;
    }

    protected List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
