/*
 * Firebase ObjectEncoder singleton whose class loading runs HashHelper.build on five u0_2 property
 * descriptors, numbered 1 to 5 and all using t0_2.DEFAULT. Each build result is discarded.
 */
package app.core;

import R1.q0_2;
import R1.t0_2;
import R1.u0_2;
import app.bridge.HashHelper;
import com.google.firebase.encoders.ObjectEncoder;

/**
 * Calling encode() always throws, so this instance can never write a value itself.
 */
public final class SchemaRegistrarFive
        implements ObjectEncoder {
    /**
     * Assigned before the static block runs, because static initializers run in textual order.
     */
    public static final SchemaRegistrarFive INSTANCE = new SchemaRegistrarFive();

    @Override
    public final void encode(Object object, Object object2) {
        // The exception comes from HashHelper.failure applied to the value, and the second
        // argument is never read.
        throw HashHelper.failure(object);
    }

    static {
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(1, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(2, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(3, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(4, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(5, t0_2.DEFAULT)));
    }
}
