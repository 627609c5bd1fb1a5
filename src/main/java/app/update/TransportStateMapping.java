package app.update;

import app.service.ApplyOutcome;

public abstract class TransportStateMapping {
    public static final int[] $SwitchMap$app$service$ApplyOutcome;

    static {
        // Switch table from ApplyOutcome ordinal: APPLIED gives 1, RESTORED 2, any other outcome
        // 0; a missing constant is skipped.
        int[] mapping = new int[ApplyOutcome.values().length];
        try {
            mapping[ApplyOutcome.APPLIED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[ApplyOutcome.RESTORED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$service$ApplyOutcome = mapping;
    }
}
