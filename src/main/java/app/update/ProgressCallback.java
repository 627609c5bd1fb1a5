package app.update;

import com.zenbefen.zenbefen.BarkUpdateDownloadService;

/**
 * Attempt reports from RetryExecutor.runWithRetry to the download service. Kind 0 is an attempt
 * starting (it checks the manifest first, so the stage is "checking"); kind 1 is a retry about to
 * wait out its backoff ("retrying"). The attempt number goes to the task and its snapshot.
 */
public final class ProgressCallback {
    public final BarkUpdateDownloadService service;
    public final UpdateTask task;
    public final int kind;

    public ProgressCallback(BarkUpdateDownloadService service, UpdateTask task, int kind) {
        this.service = service;
        this.task = task;
        this.kind = kind;
    }

    public final void invoke(int attempt) {
        this.service.updateTaskStatus(this.task, this.kind == 0 ? "checking" : "retrying", attempt);
    }
}
