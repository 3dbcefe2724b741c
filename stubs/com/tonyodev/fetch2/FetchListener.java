/* Stand-in for the Fetch download library (not served by any registry): what a Fetch tells its listeners, on the
 * main thread. This stand-in calls onProgress, onPaused, onResumed, onCancelled, onCompleted and onError. */
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface FetchListener {
    void onAdded(@NotNull Download download);

    void onQueued(@NotNull Download download, boolean waitingOnNetwork);

    void onWaitingNetwork(@NotNull Download download);

    void onCompleted(@NotNull Download download);

    void onError(@NotNull Download download, @NotNull Error error, @Nullable Throwable throwable);

    void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks);

    void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks);

    void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    void onPaused(@NotNull Download download);

    void onResumed(@NotNull Download download);

    void onCancelled(@NotNull Download download);

    void onRemoved(@NotNull Download download);

    void onDeleted(@NotNull Download download);
}
