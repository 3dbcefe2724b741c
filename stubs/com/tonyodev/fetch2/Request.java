/* Stand-in for the Fetch download library (not served by any registry): a URL to fetch into a file. */
package com.tonyodev.fetch2;

import org.jetbrains.annotations.NotNull;

public class Request {
    final String url;
    final String file;

    public Request(@NotNull String url, @NotNull String file) {
        this.url = url;
        this.file = file;
    }

    public int getId() {
        return (url + file).hashCode();
    }
}
