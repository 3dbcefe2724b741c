/* Stand-in for the Fetch download library (not served by any registry): a part of a download. This stand-in
 * downloads in one part and reports none. */
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
