/*
 * Enumerates four outcome values, with $ENTRIES holding them in declaration order.
 */
package app.service;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TransitionOutcome {
    APPLIED,
    RESTORED,
    SKIPPED,
    FAILED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    TransitionOutcome() {
    }
}
