// Stand-in for the sentry_flutter plugin's SentryFlutterReplayRecorder (not served by any registry).
package io.sentry.flutter;

import io.sentry.android.replay.ScreenshotRecorderCallback;

import java.io.File;

public final class SentryFlutterReplayRecorder {
    /** Hands the frame written at path to the replay callback. */
    public static void c(SentryFlutterReplayRecorder recorder, String path, ScreenshotRecorderCallback callback) {
        File frame = new File(path);
        callback.onScreenshotRecorded(frame, frame.lastModified());
    }
}
