package app.service;

import app.core.EnumUtil;

public enum TransitionOutcome {
    APPLIED,
    RESTORED,
    SKIPPED,
    FAILED;

    /**
     * Built from values(), so entries follow declaration order: APPLIED, RESTORED, SKIPPED,
     * FAILED; reordering changes ordinals.
     */
    private static final Y3.a_2 $ENTRIES = EnumUtil.entriesOf(values());

    TransitionOutcome() {
    }
}
