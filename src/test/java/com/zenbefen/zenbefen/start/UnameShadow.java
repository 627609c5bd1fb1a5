package com.zenbefen.zenbefen.start;

import android.system.StructUtsname;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric's libcore answers Os.uname() with null. As a device would, this answers it from the
 * machine the app runs on (the JVM's host: x86_64 or arm64).
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class UnameShadow extends ShadowLinux {
    @Implementation
    protected StructUtsname uname() {
        return new StructUtsname(System.getProperty("os.name"), "localhost",
                System.getProperty("os.version"), "", System.getProperty("os.arch"));
    }
}
