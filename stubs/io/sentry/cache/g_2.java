// Stand-in for the private options of Sentry's PersistingScopeObserver and its store step.
package io.sentry.cache;

import io.sentry.SentryOptions;

public final class g_2 {
    public final SentryOptions a;

    public g_2(SentryOptions options) {
        this.a = options;
    }

    /** Writes value as the scope-cache file fileName. */
    public void q(Object value, String fileName) {
        PersistingScopeObserver.store(a, value, fileName);
    }
}
