package app.core;

import R1.q0_2;
import R1.t0_2;
import R1.u0_2;
import app.bridge.HashHelper;
import x2.d_2;

/**
 * Calling a() always throws, so this instance writes nothing.
 */
public final class SchemaRegistrarOne
        implements d_2 {
    public static final SchemaRegistrarOne INSTANCE = new SchemaRegistrarOne();

    @Override
    public final void a(Object object, Object object2) {
        throw HashHelper.unexpected(object);
    }

    static {
        // Builds one descriptor, for tag 1 with t0_2.DEFAULT.
        HashHelper.buildDescriptor(HashHelper.propertyOf(u0_2.class, new q0_2(1, t0_2.DEFAULT)));
    }
}
