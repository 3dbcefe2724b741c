/*
 * Drives whole downloads under Robolectric against a TestServer. setUp serves a 60000-byte ROM as
 * mslug.zip and records each progress value of the local FileDownloaded broadcast. Each test opens
 * DownloadActivity, then builds and starts by hand the MyService that the activity asked for. It
 * then polls with waitFor while the download's worker thread posts to the main looper. The checks
 * cover the written bytes, the rising percentages, the texts and buttons of notification 598,
 * pause and resume, cancel, failures, and what destroying the service leaves behind.
 */
package com.allalix.metalpack;

import static com.allalix.metalpack.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final byte[] rom = new byte[60000];
    private final File file = new File(app.getExternalFilesDir(null), "metalroms/roms/mslug.zip");
    private TestServer server;
    private ServiceController<MyService> service;

    @Before
    public void setUp() throws Exception {
        // Seed 7 gives the same bytes on each run, and random content makes any lost or misplaced
        // chunk fail assertArrayEquals.
        new Random(7).nextBytes(rom);
        // FileOutputStream cannot create missing folders, so the roms folder must exist before the
        // download writes.
        file.getParentFile().mkdirs();
        // Creating the server also points the metal.server property at its port.
        server = new TestServer();
        server.roms.put("mslug.zip", rom);
        // This receiver is registered on the application and sees the same broadcasts as
        // DownloadActivity. A broadcast without the extra is recorded as -1.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("progressss", -1));
            }
        }, new IntentFilter("FileDownloaded"));
    }

    @After
    public void tearDown() {
        // Each test gets its own server, so this one must release its port.
        server.stop();
    }

    /** Opens DownloadActivity as MainActivity does, and runs the MyService that it starts. */
    private ActivityController<DownloadActivity> download(Intent intent) {
        ActivityController<DownloadActivity> activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        // Robolectric only records startService. This takes the recorded intent and runs create
        // and startCommand (flags 0, startId 1) on a real MyService.
        service = Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return activity;
    }

    private ActivityController<DownloadActivity> download(String filename) {
        return download(new Intent(app, DownloadActivity.class).putExtra("romname", "ROM").putExtra("filename", filename)
                .putExtra("file", new File(file.getParentFile(), filename).getAbsolutePath()));
    }

    private boolean stopped() {
        // The service counts as done once it has called stopSelf.
        return shadowOf(service.get()).isStoppedBySelf();
    }

    private String shown(int viewId) {
        // The custom content view is inflated into a throwaway FrameLayout so that its TextViews
        // can be read.
        Notification notification = shadowOf(notifications).getNotification(598);
        return ((TextView) notification.contentView.apply(app, new FrameLayout(app)).findViewById(viewId)).getText().toString();
    }

    /** Taps a button of notification 598 and runs the DownloadService that it starts. */
    private void press(int buttonId) {
        shadowOf(notifications).getNotification(598).contentView.apply(app, new FrameLayout(app)).findViewById(buttonId).performClick();
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void missingRomIsDownloadedAndListed() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The list has no view holders until the looper has run its layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.get().findViewById(R.id.recycler_view);
        // No file exists yet, so tapping row 0 (Metal Slug) starts DownloadActivity instead of an
        // emulator.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Pausing here lets main.resume() later run refresh, as returning from the download screen
        // would.
        main.pause();
        DownloadActivity activity = download(shadowOf(app).getNextStartedActivity()).get();

        waitFor(this::stopped);
        assertArrayEquals(rom, Files.readAllBytes(file.toPath()));
        // TestServer sends 60000 bytes as 15 chunks of at most 4096 with 50 ms between them, so
        // more than two broadcasts are expected, not a single jump.
        assertTrue(progress.size() > 2);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals("mslug.zip is Downloading 100%", shown(R.id.romPercentage));
        assertEquals("100%", ((TextView) activity.findViewById(R.id.rom_percentage)).getText().toString());
        // finish() was called because the last broadcast had current equal to fileLength.
        assertTrue(activity.isFinishing());

        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.file_name);
        // After refresh, the now-present file shows in light yellow.
        assertEquals(app.getColor(R.color.lightyellow), name.getCurrentTextColor());
    }

    @Test
    public void pauseThenResumeFlipsTheLabelAndCompletes() throws Exception {
        download("mslug.zip");
        // Waiting for the first progress makes the pause hit a transfer that is already running.
        waitFor(() -> !progress.isEmpty());
        press(R.id.pausebutton);
        // The label changes only after DownloadService's pause has reached MyService, so this
        // polls.
        waitFor(() -> "Resume".equals(shown(R.id.pausebutton)));
        int whenPaused = progress.size();
        // 300 ms spans six of the server's 50 ms gaps. A worker still writing after the pause
        // would add broadcasts here.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(whenPaused, progress.size());

        // The status is PAUSED now, so the same button resumes. The download continues from its
        // byte count with a Range header, and the server answers 206 from that offset, so the
        // final file must still match byte for byte.
        press(R.id.pausebutton);
        waitFor(() -> "Pause".equals(shown(R.id.pausebutton)));
        waitFor(this::stopped);
        assertArrayEquals(rom, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelRemovesTheNotificationAndStops() throws Exception {
        download("mslug.zip");
        waitFor(() -> !progress.isEmpty());
        press(R.id.cancel_button00);
        waitFor(this::stopped);
        assertNull(shadowOf(notifications).getNotification(598));
    }

    @Test
    public void httpErrorAndBadUrlRemoveTheNotificationAndStop() throws Exception {
        // missing.zip is not among the server's roms, so the server answers 404.
        download("missing.zip");
        waitFor(this::stopped);
        assertNull(shadowOf(notifications).getNotification(598));

        // This overrides the base the server just set with a scheme that is neither http nor
        // https.
        System.setProperty("metal.server", "ftp://127.0.0.1/");
        download("mslug.zip");
        waitFor(this::stopped);
        assertNull(shadowOf(notifications).getNotification(598));
    }

    @Test
    public void destroyClosesFetchAndSendsRestartserviceToRestarter() throws Exception {
        download("mslug.zip");
        waitFor(this::stopped);
        service.destroy();

        // After MyService's destroy, the shared Fetch is closed, and any further call throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> DownloadActivity.fetch.removeAll());
        // This takes the last broadcast the app sent.
        Intent restart = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("restartservice", restart.getAction());
        // The manifest must route the restartservice action to Restarter.
        assertEquals(Restarter.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(restart, 0).get(0).activityInfo.name);
    }
}
