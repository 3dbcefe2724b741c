/* Stand-in for the Fetch download library (not served by any registry): an observer of one download. */
package com.tonyodev.fetch2core;

import org.jetbrains.annotations.NotNull;

public interface FetchObserver<T> {
    void onChanged(@NotNull T data, @NotNull Reason reason);
}
