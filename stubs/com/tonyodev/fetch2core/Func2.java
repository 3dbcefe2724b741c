/* Stand-in for the Fetch download library (not served by any registry): a callback whose result may be null. */
package com.tonyodev.fetch2core;

import org.jetbrains.annotations.Nullable;

public interface Func2<R> {
    void call(@Nullable R result);
}
