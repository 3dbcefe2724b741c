/*
 * The screen builds a new fetch and request on each creation and passes the request's id to
 * MyService, which lets later notification taps act on this download. Progress reaches it only
 * through the local receiver, which is registered in onCreate and removed in onDestroy. The screen
 * never reads the file or the service's state directly.
 */
package com.allalix.metalpack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.Request;

/**
 * Downloads one ROM. It makes a fresh fetch (MyService.onDestroy closes it) and request (ROM base URL + file name to
 * the ROM's file), starts MyService, and shows the progress of the local "FileDownloaded" broadcast. It closes when
 * the file is complete, so that the list shows it.
 */
public class DownloadActivity extends AppCompatActivity {
    /**
     * These are static so that DownloadService, which a notification button starts after this
     * screen may be gone, reaches the same Fetch and Request. Each onCreate replaces both.
     */
    public static Fetch fetch;
    public static Request request;
    private ProgressBar progressBar;
    private TextView percentage;

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra shows as 0%.
            int progress = intent.getIntExtra("progressss", 0);
            progressBar.setProgress(progress);
            percentage.setText(progress + "%");
            // The two defaults differ (0 against -1), so a broadcast that carries neither count
            // never closes the screen. For example, current 60000 with fileLength 60000 finishes
            // it.
            if (intent.getLongExtra("current", 0) == intent.getLongExtra("fileLength", -1)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        String file = getIntent().getStringExtra("file");
        String filename = getIntent().getStringExtra("filename");
        ((TextView) findViewById(R.id.rom_name)).setText(getIntent().getStringExtra("romname"));
        ((ImageView) findViewById(R.id.rom_icon)).setImageResource(getIntent().getIntExtra("iconId", 0));
        progressBar = findViewById(R.id.rom_progress);
        percentage = findViewById(R.id.rom_percentage);
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("FileDownloaded"));

        // For filename mslug.zip, the URL is the base that Splash.server() returns, followed by
        // roms/mslug.zip.
        String url = Splash.server() + "roms/" + filename;
        fetch = new Fetch();
        // The request id is the only handle that DownloadService later uses to pause, resume or
        // cancel, so it travels to MyService with the URL and paths.
        request = new Request(url, file);
        Intent intent = new Intent(DownloadActivity.this, MyService.class);
        intent.putExtra("url", url);
        intent.putExtra("id", request.getId());
        intent.putExtra("MY_FILE_STRING", file);
        intent.putExtra("fileName", filename);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // This matches the registration in onCreate. Without it, later broadcasts would still
        // update the views of a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        super.onDestroy();
    }
}
