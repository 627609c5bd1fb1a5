/*
 * Exposes a single shared ObjectEncoder whose encode always throws the exception
 * HashHelper.failure gives for the object.
 */
package app.core;

import R1.q0_2;
import R1.t0_2;
import R1.u0_2;
import app.bridge.HashHelper;
import com.google.firebase.encoders.ObjectEncoder;

/**
 * Every call to encode throws. Loading builds only property 1.
 */
public final class ExtensionRegistryD implements ObjectEncoder {
    public static final ExtensionRegistryD INSTANCE = new ExtensionRegistryD();

    @Override
    public final void encode(Object obj, Object obj2) {
        throw HashHelper.failure(obj);
    }

    static {
        // The built property is not stored; it uses number 1 with t0_2.DEFAULT.
        HashHelper.build(HashHelper.withProperty(u0_2.class, new q0_2(1, t0_2.DEFAULT)));
    }
}
