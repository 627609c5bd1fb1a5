package app.update;

import g4.i;

public final class RecentEntryFilter implements f4.l_2 {
    public final long $nowMillis;

    public RecentEntryFilter(long nowMillis) {
        this.$nowMillis = nowMillis;
    }

    @Override
    public final Object invoke(Object obj) {
        Round entry = (Round) obj;
        i.e(entry, "it");
        long checkedAtMs = entry.checkedAtMs;
        // Keeps entries checked within the last three minutes
        boolean ok = 0 <= checkedAtMs && checkedAtMs <= this.$nowMillis && (this.$nowMillis - checkedAtMs) < 180000;
        return Boolean.valueOf(ok);
    }
}
