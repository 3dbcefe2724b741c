/*
 * Stand-in for the Fetch download library (not served by any registry): a small download manager with only the
 * members this app calls. It fetches each request's URL over HTTP into the request's file on a worker thread of its
 * own, resumes with a Range request, and tells its listeners on the main thread. Once closed it refuses every call.
 */
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2core.Func2;

import org.jetbrains.annotations.NotNull;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

public class Fetch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
    private final Map<Integer, Download> downloads = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public void addListener(@NotNull FetchListener listener) {
        check();
        listeners.add(listener);
    }

    public void removeListener(FetchListener listener) {
        check();
        listeners.remove(listener);
    }

    /** Starts the request and answers func, or answers func2 when the request can't be downloaded. */
    public void enqueue(@NotNull final Request request, final Func<Request> func, final Func<Error> func2) {
        check();
        if (!request.url.matches("(?i)https?://.+")) {
            main.post(() -> func2.call(new Error("Not an http or https URL: " + request.url)));
            return;
        }
        Download download = new Download(request);
        downloads.put(request.getId(), download);
        main.post(() -> func.call(request));
        start(download);
    }

    public void getDownload(int id, @NotNull Func2<Download> func2) {
        check();
        Download download = downloads.get(id);
        main.post(() -> func2.call(download));
    }

    public void pause(int id) {
        Download download = stop(id, Status.PAUSED, Status.DOWNLOADING);
        if (download != null) {
            tell(listener -> listener.onPaused(download));
        }
    }

    public void resume(int id) {
        check();
        Download download = downloads.get(id);
        if (download == null) {
            return;
        }
        synchronized (download) {
            if (download.status != Status.PAUSED) {
                return;
            }
            tell(listener -> listener.onResumed(download));
            start(download);
        }
    }

    public void cancel(int id) {
        Download download = stop(id, Status.CANCELLED, Status.DOWNLOADING, Status.PAUSED);
        if (download != null) {
            tell(listener -> listener.onCancelled(download));
        }
    }

    /** Stops every download and forgets it; the files stay. */
    public void removeAll() {
        check();
        for (Download download : downloads.values()) {
            synchronized (download) {
                download.status = Status.REMOVED;
                download.worker = null;
            }
        }
        downloads.clear();
    }

    public void close() {
        removeAll();
        listeners.clear();
        closed = true;
    }

    private void check() {
        if (closed) {
            throw new IllegalStateException("This Fetch instance has been closed");
        }
    }

    /** Moves a download in one of the states from to state to, which ends its worker; null if there was none. */
    private Download stop(int id, Status to, Status... from) {
        check();
        Download download = downloads.get(id);
        if (download == null) {
            return null;
        }
        synchronized (download) {
            if (!Arrays.asList(from).contains(download.status)) {
                return null;
            }
            download.status = to;
            download.worker = null;
            return download;
        }
    }

    private void start(Download download) {
        synchronized (download) {
            download.status = Status.DOWNLOADING;
            download.worker = new Thread(() -> run(download), "fetch-" + download.request.getId());
            download.worker.start();
        }
    }

    /** Posts to the main thread a call on each listener that is there then, unless this Fetch is closed by then. */
    private void tell(Consumer<FetchListener> call) {
        main.post(() -> {
            if (!closed) {
                for (FetchListener listener : listeners) {
                    call.accept(listener);
                }
            }
        });
    }

    /** The worker: it writes only while it is still the download's worker, so a pause or cancel ends it. */
    private void run(Download download) {
        Thread self = Thread.currentThread();
        HttpURLConnection connection = null;
        try {
            long from;
            synchronized (download) {
                from = download.downloaded;
            }
            connection = (HttpURLConnection) new URL(download.request.url).openConnection();
            if (from > 0) {
                connection.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                // A server's refusal is no exception: it is told with no throwable.
                Error error = new Error("HTTP " + code + " " + connection.getResponseMessage());
                if (finish(download, self, Status.FAILED)) {
                    tell(listener -> listener.onError(download, error, null));
                }
                return;
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(download.request.file, append)) {
                synchronized (download) {
                    if (!append) {
                        download.downloaded = 0;
                    }
                    download.total = length < 0 ? -1 : download.downloaded + length;
                }
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    synchronized (download) {
                        if (download.worker != self) {
                            return;
                        }
                        out.write(buffer, 0, read);
                        download.downloaded += read;
                        tell(listener -> listener.onProgress(download, -1, -1));
                    }
                }
            }
            if (finish(download, self, Status.COMPLETED)) {
                tell(listener -> listener.onCompleted(download));
            }
        } catch (IOException e) {
            if (finish(download, self, Status.FAILED)) {
                tell(listener -> listener.onError(download, new Error(e.toString()), e));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean finish(Download download, Thread self, Status status) {
        synchronized (download) {
            if (download.worker != self) {
                return false;
            }
            download.status = status;
            download.worker = null;
            return true;
        }
    }
}
