package app.pipeline;

import app.update.Round;

import java.util.Comparator;

/**
 * Ordering steps of ImprovementEvaluator's round pipeline, chosen by kind. Kind 3 puts the most
 * recently checked round first, so taking two rounds after it takes the two latest.
 */
public final class StepFunction implements Comparator<Object> {
    public final int kind;

    public StepFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (kind) {
            case 3:
                return Long.compare(((Round) second).checkedAtMs, ((Round) first).checkedAtMs);
            default:
                throw new IllegalStateException("StepFunction kind " + kind);
        }
    }
}
