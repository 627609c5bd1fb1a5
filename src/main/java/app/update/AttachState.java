package app.update;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AttachState {
    NEW,
    ATTACHED,
    READY;

    /**
     * ENTRIES is built once from values(), in declaration order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    AttachState() {
    }
}
