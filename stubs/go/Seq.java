// Stand-in for gomobile's go.Seq (the Java side of the gomobile runtime inside the VPN core's AAR,
// which no registry serves). It only keeps the application context the core is given.
package go;

import android.content.Context;

public final class Seq {
    private static volatile Context context;

    private Seq() {
    }

    /** Hands the application context to the core. */
    public static void setContext(Context ctx) {
        Context app = ctx != null ? ctx.getApplicationContext() : null;
        context = app != null ? app : ctx;
    }

    /** The context last given to setContext, or null before it (app.service.CoreFlags waits on it). */
    public static Context context() {
        return context;
    }
}
