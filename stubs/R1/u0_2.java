// Stand-in for ML Kit's shaded, obfuscated copy of the Firebase encoders' @Protobuf field annotation.
package R1;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface u0_2 {
    int tag();

    t0_2 intEncoding() default t0_2.DEFAULT;
}
