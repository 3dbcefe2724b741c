package com.allalix.metalpack;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.Func2;

import org.jetbrains.annotations.Nullable;

/**
 * Takes the buttons of MyService's notification: "left" pauses the running download or resumes a paused one, and
 * "right" cancels it. MyService's listener then flips the button's label or removes the notification.
 */
public class DownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int id = DownloadActivity.request.getId();
        if ("left".equals(intent.getAction())) {
            DownloadActivity.fetch.getDownload(id, new Func2<Download>() {
                @Override
                public void call(@Nullable Download download) {
                    if (download != null && download.getStatus() == Status.PAUSED) {
                        DownloadActivity.fetch.resume(id);
                    } else {
                        DownloadActivity.fetch.pause(id);
                    }
                }
            });
        } else if ("right".equals(intent.getAction())) {
            DownloadActivity.fetch.cancel(id);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
