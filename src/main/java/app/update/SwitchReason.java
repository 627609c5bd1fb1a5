/*
 * Two reasons for changing transport, each with a wire string and a cooldown in milliseconds:
 * 120000 ms (two minutes) after a confirmed failure and 300000 ms (five minutes) for a sustained
 * improvement.
 */
package app.update;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SwitchReason {

    CONFIRMED_FAILURE("fallback", 120000L),

    SUSTAINED_IMPROVEMENT("fastest", 300000L);

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wire;
    private final long cooldownMs;

    SwitchReason(String wire, long cooldownMs) {

        this.wire = wire;
        this.cooldownMs = cooldownMs;
    }

    public final long getCooldownMs() {
        return this.cooldownMs;
    }

    public final String getWire() {
        return this.wire;
    }
}
