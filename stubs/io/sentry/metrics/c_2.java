// Stand-in for a Sentry 7 metrics helper constant (removed in Sentry 8) that ProbeCallable's default
// kind reads.
package io.sentry.metrics;

public final class c_2 {
    public static final int b = 0;

    private c_2() {
    }
}
