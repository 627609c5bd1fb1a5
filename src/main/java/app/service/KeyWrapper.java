package app.service;

import kotlin.jvm.internal.Intrinsics;

/**
 * Event wrapping a key object; the constructor rejects a null key.
 */
public final class KeyWrapper extends MonitorEvent {
    public final Object key;
    public KeyWrapper(Object k) { super(); Intrinsics.checkNotNullParameter(k, "key"); this.key=k; }
}
