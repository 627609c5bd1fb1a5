// Stand-in for the state of Sentry 7's HostnameCache (cache duration, hostname, expiry, update
// flag), which ProbeCallable kind 1, a copy of its update callable, writes. Sentry 8 keeps that
// state private and in another shape.
package io.sentry;

import java.util.concurrent.atomic.AtomicBoolean;

public final class A_2 {
    public final long a;
    public volatile String b;
    public volatile long c;
    public final AtomicBoolean d = new AtomicBoolean(false);

    public A_2(long cacheDuration) {
        this.a = cacheDuration;
    }
}
