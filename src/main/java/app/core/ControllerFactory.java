package app.core;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;

public abstract class ControllerFactory {
    /**
     * Ordinal 0 wraps the producer directly. Ordinals 1 and 2 build handlers sharing UNINITIALIZED_VALUE; any
     * other throws.
     */
    public static Lazy createController(LazyThreadSafetyMode mode, Function0 producer) {
        int ordinal = mode.ordinal();
        if (ordinal != 0) {
            UNINITIALIZED_VALUE marker = UNINITIALIZED_VALUE.INSTANCE;
            if (ordinal == 1) {
                R3.h_2 handler = new R3.h_2();
                handler.Q = producer;
                handler.R = marker;
                return handler;
            } else if (ordinal == 2) {
                R3.m_2 handler2 = new R3.m_2();
                handler2.Q = producer;
                handler2.R = marker;
                return handler2;
            } else {
                throw new NoWhenBranchMatchedException();
            }
        } else {
            return new R3.i(producer);
        }
    }
}
