/*
 * Exposes a single shared ObjectEncoder whose encode never completes. Instead it throws the
 * exception HashHelper.failure builds for the given object.
 */
package app.core;

import R1.q0_2;
import R1.t0_2;
import R1.u0_2;
import app.bridge.HashHelper;
import com.google.firebase.encoders.ObjectEncoder;

/**
 * Every call to encode throws. Loading the class builds properties numbered 1 through 11, in order,
 * with default settings.
 */
public final class ExtensionRegistryB implements ObjectEncoder {
    /**
     * Created during class initialization just before the static block below runs, since Java runs
     * static initializers in source order.
     */
    public static final ExtensionRegistryB INSTANCE = new ExtensionRegistryB();

    @Override
    public final void encode(Object obj, Object obj2) {
        // The second argument is never read; only obj reaches the failure helper.
        throw HashHelper.failure(obj);
    }

    static {
        // The build results are not kept, so these eleven calls leave nothing stored in this
        // class.
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(1, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(2, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(3, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(4, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(5, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(6, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(7, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(8, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(9, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(10, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(11, t0_2.DEFAULT)));
    }
}
