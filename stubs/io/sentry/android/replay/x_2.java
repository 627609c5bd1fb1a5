// Stand-in for the private state of sentry-android-replay's ScreenshotRecorder that a capture reads.
package io.sentry.android.replay;

import android.graphics.Bitmap;

import io.sentry.SentryOptions;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public final class x_2 {
    public final SentryOptions R;
    /** The main-looper handler a capture reports on (a). */
    public static final class Looper {
        public final Handler a;

        public Looper(Handler a) {
            this.a = a;
        }
    }

    public final Looper S;
    public final Bitmap Y;
    public final AtomicBoolean b0 = new AtomicBoolean(false);
    public final AtomicBoolean d0 = new AtomicBoolean(false);

    public x_2(SentryOptions options, Looper handler, Bitmap bitmap) {
        this.R = options;
        this.S = handler;
        this.Y = bitmap;
    }
}
