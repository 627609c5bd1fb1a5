/*
 * Exposes a single shared ObjectEncoder whose encode never returns normally. Instead it throws the
 * exception HashHelper.failure gives for the object.
 */
package app.core;

import R1.q0_2;
import R1.t0_2;
import R1.u0_2;
import app.bridge.HashHelper;
import com.google.firebase.encoders.ObjectEncoder;

/**
 * Every call to encode throws. Loading the class builds properties numbered 1 to 3.
 */
public final class ExtensionRegistryC implements ObjectEncoder {
    public static final ExtensionRegistryC INSTANCE = new ExtensionRegistryC();

    @Override
    public final void encode(Object obj, Object obj2) {
        throw HashHelper.failure(obj);
    }

    static {
        // None of the built results is stored. The calls differ only in their property number,
        // each paired with t0_2.DEFAULT.
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(1, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(2, t0_2.DEFAULT)));
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(3, t0_2.DEFAULT)));
    }
}
