/* Stand-in for the Fetch download library (not served by any registry): one download and how far it has come.
 * Fetch changes it under its lock. */
package com.tonyodev.fetch2;

public class Download {
    final Request request;
    Status status;
    long total = -1;
    long downloaded;
    Thread worker;

    Download(Request request) {
        this.request = request;
    }

    public synchronized long getTotal() {
        return total;
    }

    public synchronized long getDownloaded() {
        return downloaded;
    }

    /** Percent done, or -1 while the size is unknown. */
    public synchronized int getProgress() {
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }

    public synchronized Status getStatus() {
        return status;
    }
}
