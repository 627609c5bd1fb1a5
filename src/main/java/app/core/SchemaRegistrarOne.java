/*
 * Firebase ObjectEncoder singleton whose class loading builds a single u0_2 property descriptor,
 * number 1 with t0_2.DEFAULT, and discards it.
 */
package app.core;

import R1.q0_2;
import R1.t0_2;
import R1.u0_2;
import app.bridge.HashHelper;
import com.google.firebase.encoders.ObjectEncoder;

/**
 * Calling encode() always throws, so this instance writes nothing.
 */
public final class SchemaRegistrarOne
        implements ObjectEncoder {
    public static final SchemaRegistrarOne INSTANCE = new SchemaRegistrarOne();

    @Override
    public final void encode(Object object, Object object2) {
        // HashHelper.failure builds the thrown exception from the first argument.
        throw HashHelper.failure(object);
    }

    static {
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(1, t0_2.DEFAULT)));
    }
}
