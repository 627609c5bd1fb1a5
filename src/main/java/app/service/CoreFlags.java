package app.service;

import go.Seq;

/**
 * Per-session progress of the native core's setup, set by the start coroutine: stderr redirected
 * to the working directory, then the core library ready (Mobile.wake is only called after that).
 */
public final class CoreFlags {
    public volatile boolean stderrRedirected;
    public volatile boolean coreReady;

    /** Whether the application has handed the core library its context yet. */
    public static boolean coreContextSet() {
        return Seq.context() != null;
    }
}
