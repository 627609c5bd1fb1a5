package app.update;

import R1.c6;

public enum AttachState {
    NEW,
    ATTACHED,
    READY;

    /**
     * $ENTRIES is built once from values(), in declaration order.
     */
    private static final Y3.a_2 $ENTRIES = c6.a(values());

    AttachState() {
    }
}
