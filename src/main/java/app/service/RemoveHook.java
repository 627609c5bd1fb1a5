package app.service;

import kotlin.jvm.internal.Intrinsics;

/**
 * Event removing the network hook under a key; the constructor rejects a null key.
 */
public final class RemoveHook extends MonitorEvent {
    public final Object key;
    public RemoveHook(Object key) { super(); Intrinsics.checkNotNullParameter(key, "key"); this.key=key; }
}
