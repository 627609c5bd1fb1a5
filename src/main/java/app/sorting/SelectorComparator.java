package app.sorting;

import java.util.Comparator;

import kotlin.jvm.functions.Function2;

/**
 * A Comparator over a two-argument function that returns the comparison as an Int (kind 1, as
 * ImprovementEvaluator orders its candidates with DispatchFunction2 kind 0).
 */
public final class SelectorComparator implements Comparator<Object> {
    public final int kind;
    public final Function2 function;

    public SelectorComparator(int kind, Function2 function) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (kind) {
            case 1:
                return ((Number) function.invoke(first, second)).intValue();
            default:
                throw new IllegalStateException("SelectorComparator kind " + kind);
        }
    }
}
