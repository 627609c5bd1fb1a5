// Stand-in for ML Kit's shaded, obfuscated AtProtobuf value of the @Protobuf annotation (u0_2).
package R1;

import java.lang.annotation.Annotation;

public final class q0_2 implements u0_2 {
    private final int tag;
    private final t0_2 intEncoding;

    public q0_2(int tag, t0_2 intEncoding) {
        this.tag = tag;
        this.intEncoding = intEncoding;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public t0_2 intEncoding() {
        return intEncoding;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return u0_2.class;
    }
}
