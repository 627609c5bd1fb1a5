/*
 * Builds a kotlin.Lazy for a given LazyThreadSafetyMode by switching on the mode's ordinal. In
 * Kotlin's enum, the ordinals are SYNCHRONIZED (0), PUBLICATION (1) and NONE (2).
 */
package app.core;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;

public abstract class LazyFactory {
    /**
     * Ordinal 0 wraps the producer directly. Ordinals 1 and 2 build lazies starting at UNINITIALIZED_VALUE; any
     * other throws.
     */
    public static Lazy createLazy(LazyThreadSafetyMode mode, Function0 producer) {
        int ordinal = mode.ordinal();
        if (ordinal != 0) {
            // Kotlin uses this shared marker to mean the producer has not run yet, so a fresh lazy
            // reports itself uninitialized until its first read.
            UNINITIALIZED_VALUE marker = UNINITIALIZED_VALUE.INSTANCE;
            if (ordinal == 1) {
                R3.h_2 lazy = new R3.h_2();
                lazy.Q = producer;
                lazy.R = marker;
                return lazy;
            } else if (ordinal == 2) {
                R3.m_2 lazy = new R3.m_2();
                lazy.Q = producer;
                lazy.R = marker;
                return lazy;
            } else {
                // Unreachable with Kotlin's three modes; it is the exhaustive-when failure.
                throw new NoWhenBranchMatchedException();
            }
        } else {
            return new R3.i(producer);
        }
    }
}
