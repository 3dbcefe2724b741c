/* Stand-in for the Fetch download library (not served by any registry): the state of a download. */
package com.tonyodev.fetch2;

public enum Status {
    DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED
}
