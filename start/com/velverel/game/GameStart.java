package com.velverel.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches KozActivity under Robolectric and does the game's part, reading game
 * commands from the file named by -Dcommands, one a line:
 * <pre>
 *   &lt;plugin class path&gt; config &lt;json&gt;   changeConfigs
 *   &lt;plugin class path&gt; &lt;func&gt; &lt;json&gt;   sendCommand with the next request code
 *   pause | resume                      the activity's own lifecycle
 * </pre>
 * It prints each result the game's receiver gets, waits a bounded time for those still due, then
 * prints the device info. The app's log lines show as they come.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /**
     * One more for each sendCommand and one less for each result heard; settle stops waiting once
     * this is zero or less.
     */
    private int due;
    /**
     * Toasts already printed. It is kept across settle calls so each toast is printed once.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        PluginUtils.setResultListener((requestCode, code, msg) -> {
            System.out.println("result: request " + requestCode + ", code " + code + ", message " + msg);
            due--;
        });
        ActivityController<KozActivity> controller = Robolectric.buildActivity(KozActivity.class).setup();
        int requestCode = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 3 keeps spaces inside the JSON: "p.C 7 {"a": 1}" gives p.C, 7 and {"a":
            // 1}. A plugin line with fewer than three words fails at parts[1] or parts[2].
            String[] parts = line.split(" ", 3);
            if (line.equals("pause")) {
                controller.pause();
            } else if (line.equals("resume")) {
                controller.resume();
            } else {
                InterfacePlugin plugin = PluginUtils.getInstance().getPluginByName(parts[0]);
                if (plugin == null) {
                    System.out.println("no plugin " + parts[0]);
                } else if (parts[1].equals("config")) {
                    plugin.changeConfigs(new JSONObject(parts[2]));
                } else {
                    // Raised before the send so that a result delivered during sendCommand still
                    // balances it. Request codes start at 1.
                    due++;
                    plugin.sendCommand(++requestCode, Integer.parseInt(parts[1]), new JSONObject(parts[2]));
                }
            }
            settle(200);
        }
        // A bounded wait for results still due before the device info is printed.
        settle(3000);
        System.out.println("device info: " + VelverelActivity.getDeviceInfo());
    }

    /** Runs the main looper until no result is due or millis have passed, showing each toast. */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The looper is idled at least once, even when nothing is due.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(10);
        } while (due > 0 && System.currentTimeMillis() < end);
    }
}
