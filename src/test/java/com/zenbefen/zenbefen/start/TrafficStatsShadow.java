package com.zenbefen.zenbefen.start;

import android.net.TrafficStats;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Robolectric keeps no traffic counters per uid (it answers UNSUPPORTED); here a uid's sent and
 * received byte counts are what set() gave, else UNSUPPORTED.
 */
@Implements(TrafficStats.class)
public class TrafficStatsShadow extends ShadowTrafficStats {
    private static final Map<Integer, long[]> counts = new ConcurrentHashMap<>();

    /** From now on uid has sent tx and received rx bytes. */
    public static void set(int uid, long tx, long rx) {
        counts.put(uid, new long[] {tx, rx});
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        long[] count = counts.get(uid);
        return count == null ? TrafficStats.UNSUPPORTED : count[0];
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        long[] count = counts.get(uid);
        return count == null ? TrafficStats.UNSUPPORTED : count[1];
    }

    /** No counters (a new run). */
    public static void clear() {
        counts.clear();
    }
}
