/* Stand-in for the Fetch download library (not served by any registry): a callback with one result. */
package com.tonyodev.fetch2core;

import org.jetbrains.annotations.NotNull;

public interface Func<R> {
    void call(@NotNull R result);
}
