package app.core;

/**
 * Names the one session manager that owns the native core at a time. Callers that change owner
 * hold this object's monitor; ownsSession takes it itself.
 */
public final class SessionGuard {
    public Object owner;

    /** True while candidate is the owner. */
    public synchronized boolean ownsSession(Object candidate) {
        return candidate != null && owner == candidate;
    }
}
