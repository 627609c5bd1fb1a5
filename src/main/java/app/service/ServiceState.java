/*
 * Lifecycle phases of a service; stop() treats STOPPING and DESTROYED as already stopped.
 */
package app.service;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ServiceState {
    IDLE,
    STARTING,
    RUNNING,
    STOPPING,
    DESTROYED;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
