package app.core;

public abstract class ControllerFactory {
    /**
     * Ordinal 0 wraps the producer directly. Ordinals 1 and 2 build handlers sharing R3.k.a; any
     * other throws.
     */
    public static R3.b_2 createController(R3.d_2 mode, f4.a_2 producer) {
        int ordinal = mode.ordinal();
        if (ordinal != 0) {
            R3.k marker = R3.k.a;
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
                throw new C2.p_2();
            }
        } else {
            return new R3.i(producer);
        }
    }
}
