package app.update;

import app.service.TransitionOutcome;

public abstract class TransportStateMapping {
    public static final int[] outcomeSwitch;

    static {
        // Switch table from TransitionOutcome ordinal: APPLIED gives 1, RESTORED 2, any other outcome
        // 0; a missing constant is skipped.
        int[] mapping = new int[TransitionOutcome.values().length];
        try {
            mapping[TransitionOutcome.APPLIED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[TransitionOutcome.RESTORED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        outcomeSwitch = mapping;
    }
}
