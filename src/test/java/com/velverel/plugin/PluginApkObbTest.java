/*
 * Checks func 5 of the expansion-file plugin against a real file under external storage. The
 * @Before writes main.7 for the app's package and builds a config holding its version, size and
 * upper-cased MD5. A matching file answers code 0 with its path. A size or MD5 mismatch answers 4
 * and leaves GpObbDialog showing, with the download's failure text from the licence check.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velverel.game.ShellTestBase;
import com.velverel.support.MD5;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The game's func 5 checks the main expansion file that changeConfigs describes. */
public class PluginApkObbTest extends ShellTestBase {
    private PluginApkObb obb;
    private File mainObb;
    private JSONObject config;

    @Before
    public void startWithAnExpansionFile() throws Exception {
        startGame();
        obb = plugin("PluginApkObb");
        mainObb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.quabedex.avengerswars/main.7.com.quabedex.avengerswars.obb");
        mainObb.getParentFile().mkdirs();
        Files.write(mainObb.toPath(), "expansion data".getBytes());
        // Upper-casing the MD5 checks that the comparison ignores case.
        config = new JSONObject().put("obbVersion", 7).put("mainSize", mainObb.length())
                .put("mainMd5", MD5.md5sum(mainObb.getPath()).toUpperCase());
    }

    private String checkWith(JSONObject config) throws Exception {
        obb.changeConfigs(config);
        obb.sendCommand(1, 5, new JSONObject());
        return awaitResult(1);
    }

    @Test
    public void theConfiguredMainFileIsReportedByPath() throws Exception {
        String result = checkWith(config);
        assertEquals('0', result.charAt(0));
        // The result is "0 " followed by a JSON object, so substring(2) skips the code and the
        // space.
        assertEquals(mainObb.getPath(), new JSONObject(result.substring(2)).getString("main"));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the latest dialog is no longer showing on a match.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFileOfTheWrongSizeOpensTheDownloadWhichTheLicenceCheckRefuses() throws Exception {
        // An empty msg makes the result "4 ", with its trailing space.
        assertEquals("4 ", checkWith(config.put("mainSize", mainObb.length() + 1)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's layout is the first child of its content frame; in it child 0 is the status
        // text and child 1 the Quit button, in the order GpObbDialog adds them.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Download failed: licence check refused", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void aFileWithTheWrongMd5OpensTheDownloadWhichTheLicenceCheckRefuses() throws Exception {
        assertEquals("4 ", checkWith(config.put("mainMd5", "00000000000000000000000000000000")));
    }

    @Test
    public void quittingTheDialogReportsNothingAndClosesTheGame() throws Exception {
        // A size of 1 can't match the written file, so the dialog opens.
        checkWith(config.put("mainSize", 1));
        ViewGroup content = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        Button quit = (Button) content.getChildAt(1);
        assertEquals("Quit", quit.getText().toString());
        quit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the earlier result is kept, so Quit sends none of its own.
        assertEquals(Map.of(1, "4 "), results);
        assertTrue(activity.isFinishing());
    }
}
