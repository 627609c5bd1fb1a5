// Stand-in for Sentry 7's EncodedMetrics (removed in Sentry 8): the metric buckets by timestamp and
// the UTF-8 charset that ProbeCallable's default kind, a copy of its encode step, uses.
package io.sentry.metrics;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class a_2 {
    public static final Charset b = StandardCharsets.UTF_8;
    public final Map a;

    public a_2(Map buckets) {
        this.a = buckets;
    }
}
