package app.update;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mutable state of one download. status and attempts start at "checking" and 1, matching the
 * snapshot that startDownload saves.
 */
public final class UpdateTask {
    public final BarkUpdateRelease release;
    public SwitchTask onCancel;
    public final AtomicBoolean cancelled;
    public final String id;
    public volatile E4.p_2 call;
    public volatile int attempts;
    public volatile String status;

    public UpdateTask(String str, BarkUpdateRelease rel) {
        this.id = str;
        this.release = rel;
        this.cancelled = new AtomicBoolean(false);
        this.status = "checking";
        this.attempts = 1;
    }
}
