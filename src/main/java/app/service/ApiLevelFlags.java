package app.service;

import android.os.Build;

public abstract class ApiLevelFlags {
    public static final boolean needsWorkaround;

    static {
        // False only on SDK 26 and 27, true for all other levels.
        int i = Build.VERSION.SDK_INT;
        needsWorkaround = i <= 25 || i >= 28;
    }
}
