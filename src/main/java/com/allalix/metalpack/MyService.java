/*
 * Runs one download as a foreground service and mirrors its progress into a custom notification.
 * onCreate builds the RemoteViews notification and posts it with startForeground under id 598.
 * onStartCommand then enqueues DownloadActivity.request on the shared DownloadActivity.fetch
 * instance. Once the enqueue succeeds, it registers a listener that updates that notification and
 * sends a local "FileDownloaded" broadcast on each progress event. Error, completion, cancel,
 * removal and deletion all call stopSelf, and onDestroy then clears and closes the fetch instance
 * and notifies Restarter. The notification fields are shared between the builder code and the
 * listener callbacks, which is why startAppInForeground runs in onCreate, before any download is
 * enqueued.
 */
package com.allalix.metalpack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.FetchObserver;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2core.Reason;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service implements FetchObserver<Download>  {
    public int counter = 0;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Assigned only inside the enqueue success callback; onDestroy passes it to removeListener on
     * the shared fetch instance.
     */
    FetchListener fetchListener;
    Intent leftIntent;
    /**
     * Posted under id 598 by startForeground and by every later notify. The listener edits it in
     * place and re-posts it rather than building a new notification.
     */
    Notification noti;
    NotificationCompat.Builder mBuilder;
    /**
     * Set at the end of startAppInForeground, so it is null until onCreate has run.
     */
    NotificationManager notiManager;
    RemoteViews contentView;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground here means the notification and its fields exist before
        // onStartCommand enqueues anything.
        startAppInForeground();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        final String url = intent.getStringExtra("url");
        // A missing id extra becomes 0; the value is copied into every progress broadcast so
        // receivers can tell which item is reporting.
        final int id=intent.getIntExtra("id",0);
        // new File throws NullPointerException when the MY_FILE_STRING extra is absent, so every
        // start intent must carry it.
        File MY_FILE = new File(intent.getStringExtra("MY_FILE_STRING"));
        final String fileName = intent.getStringExtra("fileName");

        // the listener is only registered once the request has been enqueued
        Func<Request> func = new Func<Request>() {
            @Override
            public void call(@NotNull Request request) {
                // The callbacks never compare download ids, so an event from any download on the
                // shared fetch instance drives this notification and stops the service.
                fetchListener = new FetchListener() {
                    @Override
                    public void onError(@NotNull Download download, @NotNull Error error, @org.jetbrains.annotations.Nullable Throwable throwable) {
                        Log.d("MyServive", "error:" + (throwable != null ? throwable.getLocalizedMessage() : error));
                        // Failure paths cancel notification 598 before stopSelf, so the progress
                        // view does not linger.
                        notiManager.cancel(598);
                        stopSelf();
                    }

                    @Override
                    public void onCompleted(@NotNull Download download) {
                        // Unlike the other terminal callbacks, completion stops the service
                        // without cancelling notification 598 first.
                        stopSelf();
                    }

                    @Override
                    public void onAdded(@NotNull Download download) {

                    }

                    @Override
                    public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {

                    }

                    @Override
                    public void onWaitingNetwork(@NotNull Download download) {

                    }

                    @Override
                    public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {


                        // Local receivers for action FileDownloaded get total and downloaded byte
                        // counts, the percentage under the key progressss, and the id extra.
                        Intent intent = new Intent("FileDownloaded");
                        intent.putExtra("fileLength", download.getTotal());
                        intent.putExtra("current", download.getDownloaded());
                        intent.putExtra("progressss",download.getProgress());
                        intent.putExtra("id", id);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        // Example: progress 42 sets the bar to 42 of 100 and the text to fileName
                        // followed by " is Downloading 42%"; re-posting under 598 replaces the
                        // visible notification.
                        int progress=download.getProgress();
                        noti.contentView.setProgressBar(R.id.progress, 100, progress, false);
                        noti.contentView.setTextViewText(R.id.romPercentage, fileName+" is Downloading "+progress+"%");
                        notiManager.notify(598, noti);

                    }

                    @Override
                    public void onPaused(@NotNull Download download) {

                        Toast.makeText(MyService.this, "Downloading Pauesd", Toast.LENGTH_LONG).show();
                        // contentView is the same object as noti.contentView, so changing the
                        // label here and calling notify shows Resume on the pause button.
                        contentView.setTextViewText(R.id.pausebutton,"Resume");
                        notiManager.notify(598, noti);
                    }

                    @Override
                    public void onResumed(@NotNull Download download) {

                        Toast.makeText(MyService.this, "Downloading Resumed", Toast.LENGTH_LONG).show();
                        // Restores the Pause label the same way onPaused sets Resume.
                        contentView.setTextViewText(R.id.pausebutton,"Pause");
                        notiManager.notify(598, noti);

                    }

                    @Override
                    public void onCancelled(@NotNull Download download) {
                        // Cancel, remove and delete all end alike: drop the notification, then
                        // stop the service, which leads to onDestroy.
                        notiManager.cancel(598);
                        stopSelf();

                    }

                    @Override
                    public void onRemoved(@NotNull Download download) {
                        notiManager.cancel(598);
                        stopSelf();

                    }

                    @Override
                    public void onDeleted(@NotNull Download download) {
                        notiManager.cancel(598);
                        stopSelf();

                    }

                    @Override
                    public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks) {

                    }

                    @Override
                    public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {

                    }

                };

                // The listener lives on the static fetch instance, not on this service, so
                // onDestroy must remove it there.
                DownloadActivity.fetch.addListener(fetchListener);
            }
        };

        // Enqueue failure path: the success callback never runs, so no listener is attached and
        // the service stops at once.
        Func<Error> func2 = new Func<Error>() {
            @Override
            public void call(@NotNull Error error) {
                Log.d("MyServive", "fetchError:" + error.getHttpResponse().getErrorResponse());
                notiManager.cancel(598);
                stopSelf();
            }
        };
        DownloadActivity.fetch.enqueue(DownloadActivity.request, func, func2);
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeAll clears every download on the shared instance, not only the one this service
        // enqueued. The removal and listener calls come before close shuts that instance down.
        DownloadActivity.fetch.removeAll();
        DownloadActivity.fetch.removeListener(fetchListener);
        DownloadActivity.fetch.close();
        stoptimertask();
        // Setting Restarter as the target class makes this an explicit broadcast, delivered to
        // that receiver whatever intent filters it declares.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("restartservice");
        broadcastIntent.setClass(this, Restarter.class);
        sendBroadcast(broadcastIntent);
    }



    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            // Clearing the field makes a second call do nothing.
            timer = null;
        }
    }


    /**
     * Builds the custom notification, creates a low-importance channel on Android O and later, and
     * enters the foreground. Along the way it fills mBuilder, contentView, noti and notiManager,
     * which the listener callbacks read.
     */
    private void startAppInForeground() {

        // Pause taps send action left and cancel taps send action right to DownloadService, not to
        // this service.
        leftIntent = new Intent(this, DownloadService.class);
        leftIntent.setAction("left");
        Intent rightIntent = new Intent(this, DownloadService.class);
        rightIntent.setAction("right");
        NotificationManager notificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The builder starts on channel notify_001. On Android O and later it is switched to
        // channel_id below, the only channel this code creates.
        mBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify_001");
        contentView = new RemoteViews(getPackageName(), R.layout.my_notification_layout);
        contentView.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and refreshes its extras,
        // while FLAG_CANCEL_CURRENT replaces any earlier one with a new instance.
        contentView.setOnClickPendingIntent(R.id.pausebutton, PendingIntent.getService(this, 0, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        contentView.setOnClickPendingIntent(R.id.cancel_button00, PendingIntent.getService(getApplicationContext(), 1, rightIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);
        Notification notification=mBuilder.build();
        notification.flags=Notification.FLAG_AUTO_CANCEL;

        mBuilder.setContent(contentView);
        // Initial state before any progress callback: 0 percent text, Pause label, empty size text
        // and an empty bar.
        contentView.setTextViewText(R.id.romPercentage, "Rom is Downloading " + 0 + "%");
        contentView.setTextViewText(R.id.pausebutton,"Pause");
        contentView.setTextViewText(R.id.romsize,"");
        contentView.setProgressBar(R.id.progress, 100, 0, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String NOTIFICATION_CHANNEL_ID = "channel_id";
            // IMPORTANCE_LOW posts without sound, so the frequent re-posts from onProgress do not
            // alert the user each time.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "channel name", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        noti=mBuilder.build();
        // Assigning the shared RemoteViews directly makes noti.contentView and contentView one
        // object, which the listener relies on when it edits either one and re-posts noti.
        noti.contentView=contentView;
        notiManager= notificationManager;
        // Both calls use 598, the id that every later notify and cancel targets.
        startForeground (598, noti);
        notificationManager.notify(598, noti);
    }
    /**
     * Builds and posts the same notification under 598 but skips startForeground, overwrites the
     * same shared fields and returns the result. The local leftIntent hides the field of that
     * name.
     */
    private Notification startAppInForeground2() {

        Intent leftIntent = new Intent(this, DownloadService.class);
        leftIntent.setAction("left");
        Intent rightIntent = new Intent(this, DownloadService.class);
        rightIntent.setAction("right");
        NotificationManager notificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify_001");
        contentView = new RemoteViews(getPackageName(), R.layout.my_notification_layout);
        contentView.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        contentView.setOnClickPendingIntent(R.id.pausebutton, PendingIntent.getService(this, 0, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        contentView.setOnClickPendingIntent(R.id.cancel_button00, PendingIntent.getService(getApplicationContext(), 1, rightIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);
        Notification notification=mBuilder.build();
        notification.flags=Notification.FLAG_AUTO_CANCEL;

        mBuilder.setContent(contentView);
        contentView.setTextViewText(R.id.romPercentage, "Rom is Downloading " + 0 + "%");
        contentView.setTextViewText(R.id.pausebutton,"Pause");
        contentView.setTextViewText(R.id.romsize,"");
        contentView.setProgressBar(R.id.progress, 100, 0, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String NOTIFICATION_CHANNEL_ID = "channel_id";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "channel name", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        noti=mBuilder.build();
        noti.contentView=contentView;
        notiManager= notificationManager;
        notificationManager.notify(598, noti);
         return noti;
    }

    @Override
    public void onChanged(Download data, Reason reason) {
        // FetchObserver callback: shows the Reason enum name in a short toast.
        Toast.makeText(this, ""+reason.name(), Toast.LENGTH_SHORT).show();
    }
}
