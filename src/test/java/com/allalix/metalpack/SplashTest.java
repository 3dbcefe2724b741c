/*
 * Runs the launcher activity against a TestServer and checks where it leads. It should either set
 * up metalroms/roms and open MainActivity, or show the update dialog built from /update.json.
 * launch() waits until a next activity or a dialog exists, so each test reads the outcome from
 * Robolectric's started-activity queue or from ShadowDialog. notice() builds the JSON variants
 * that switch the popup, its buttons and its download URL.
 */
package com.allalix.metalpack;

import static com.allalix.metalpack.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the launcher activity and returns the next activity that it starts. */
    private Intent launch() throws Exception {
        // The manifest's launch intent is handed to Splash as its intent, as a tap on the launcher
        // icon would give it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Splash.class, launcher).setup();
        // The outcome depends on the server's reply, so the looper is idled until either an
        // activity start or a dialog shows up.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        // This returns null when a dialog appeared instead of an activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertOpensMainActivity(Intent next) {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void launchSetsUpRomFolderAndOpensMainActivity() throws Exception {
        File metalroms = new File(app.getExternalFilesDir(null), "metalroms");
        metalroms.mkdirs();
        // This file sits one folder too high, outside roms.
        Files.write(new File(metalroms, "mslug.zip").toPath(), "old rom".getBytes());

        assertOpensMainActivity(launch());

        File roms = new File(metalroms, "roms");
        // Launching must move the file into roms without changing its bytes.
        assertFalse(new File(metalroms, "mslug.zip").exists());
        assertArrayEquals("old rom".getBytes(), Files.readAllBytes(new File(roms, "mslug.zip").toPath()));
        // The ZipFile constructor throws on anything that is not a readable zip, so this checks
        // that neogeo.zip was written whole.
        new ZipFile(new File(roms, "neogeo.zip")).close();
    }

    @Test
    public void serverDownOrNoticeWithoutFlagGoesOn() throws Exception {
        // A notice without popup_enabled must not stop the launch.
        server.notice = "{}";
        assertOpensMainActivity(launch());
        // With the server stopped, fetching the notice fails, and the launch must still reach
        // MainActivity.
        server.stop();
        assertOpensMainActivity(launch());
        assertTrue(new File(app.getExternalFilesDir(null), "metalroms/roms/neogeo.zip").exists());
    }

    /** A notice with popup_enabled true; without a URL it lacks download_button_url. */
    private static String notice(boolean buttons, String url) {
        // The text holds a URL so that the dialog's text view turns it into a link. For example,
        // notice(false, null) disables both buttons and omits the URL key.
        return "{\"popup_enabled\":true,\"title\":\"New version\",\"text_content\":\"Get it at https://example.org/news now\","
                + "\"download_button_enabled\":" + buttons + ",\"cancel_button_enabled\":" + buttons
                + (url == null ? "" : ",\"download_button_url\":\"" + url + "\"") + "}";
    }

    private Dialog dialog(String notice) throws Exception {
        server.notice = notice;
        // While the dialog is up, no activity has started yet.
        assertNull(launch());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateDialogLinksDownloadAndCancel() throws Exception {
        Dialog dialog = dialog(notice(true, "https://example.org/app"));
        assertTrue(dialog.isShowing());
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        TextView text = dialog.findViewById(R.id.text);
        assertEquals("Get it at https://example.org/news now", text.getText().toString());

        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // The span is clicked directly because no touch events are simulated.
        links[0].onClick(text);
        assertChooserFor("https://example.org/news");
        dialog.findViewById(R.id.download_now).performClick();
        assertChooserFor("https://example.org/app");

        // Cancel closes the dialog and goes on to MainActivity.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertOpensMainActivity(shadowOf(app).getNextStartedActivity());
    }

    private void assertChooserFor(String url) {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void dialogFlagsHideButtonsAndMissingKeyGoesOn() throws Exception {
        Dialog dialog = dialog(notice(false, "https://example.org/app"));
        assertEquals(View.GONE, dialog.findViewById(R.id.download_now).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());

        // The reset makes getLatestDialog report only what the next launch shows.
        ShadowDialog.reset();
        // Buttons are enabled but download_button_url is missing, so the launch must skip the
        // dialog and go on.
        server.notice = notice(true, null);
        assertOpensMainActivity(launch());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
