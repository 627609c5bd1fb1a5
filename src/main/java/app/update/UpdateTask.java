/*
 * Mutable state of one download. Its cancelled flag is atomic, and call, attempts, status and
 * failure are volatile so that a change made on one thread is seen on others.
 */
package app.update;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.internal.connection.RealCall;

public final class UpdateTask {
    public final BarkUpdateRelease release;
    public DispatchTask cancelCallback;
    public final AtomicBoolean cancelled;
    public final String id;
    public volatile RealCall call;
    public volatile int attempts;
    public volatile String status;
    /**
     * The failure UpdateManager.canRetry last judged; BarkUpdateDownloadService.finishUpdate fails
     * the task with it when no retry follows.
     */
    public volatile UpdateFailure failure;

    public UpdateTask(String id, BarkUpdateRelease release) {
        this.id = id;
        this.release = release;
        this.cancelled = new AtomicBoolean(false);
        // Starts as stage "checking" on attempt 1, the values startDownload saves in the first
        // snapshot.
        this.status = "checking";
        this.attempts = 1;
    }
}
