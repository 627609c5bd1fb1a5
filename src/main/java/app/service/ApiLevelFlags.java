/*
 * Records once, at class load, whether the SDK level falls outside Android 8.x (O and O_MR1).
 */
package app.service;

import android.os.Build;

public abstract class ApiLevelFlags {
    public static final boolean needsWorkaround;

    static {
        int sdk = Build.VERSION.SDK_INT;
        needsWorkaround = sdk <= Build.VERSION_CODES.N_MR1 || sdk >= Build.VERSION_CODES.P;
    }
}
