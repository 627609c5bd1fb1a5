/*
 * A predicate over Round entries, kept if checked under 180000 ms before nowMillis. Example: with
 * now 1,000,000, an entry at 900,000 is kept, while 800,000 (200,000 old) is dropped, as are
 * future or negative times.
 */
package app.update;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RecentEntryFilter implements Function1 {
    public final long nowMillis;

    public RecentEntryFilter(long nowMillis) {
        this.nowMillis = nowMillis;
    }

    @Override
    public final Object invoke(Object obj) {
        Round entry = (Round) obj;
        Intrinsics.checkNotNullParameter(entry, "it");
        long checkedAtMs = entry.checkedAtMs;
        // Keeps entries checked within the last three minutes
        boolean ok = 0 <= checkedAtMs && checkedAtMs <= this.nowMillis && (this.nowMillis - checkedAtMs) < 180000;
        return Boolean.valueOf(ok);
    }
}
