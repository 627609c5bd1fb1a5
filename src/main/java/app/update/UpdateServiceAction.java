package app.update;

import app.dispatch.TaskRunnable;

import com.zenbefen.zenbefen.BarkUpdateDownloadService;

/**
 * One step of BarkUpdateDownloadService for one task, chosen by kind. Kind 1 runs on the service
 * executor and starts the download (TaskRunnable kind 11; verification and finishing follow through
 * finishUpdate). Kinds 0 and 2 run on the main thread and redraw the foreground progress
 * notification: 0 after a status change, 2 with the download percentage; a task the service no
 * longer owns is left alone.
 */
public final class UpdateServiceAction implements Runnable {
    public final BarkUpdateDownloadService service;
    public final UpdateTask task;
    public final int progress;
    public final int kind;

    public UpdateServiceAction(BarkUpdateDownloadService service, UpdateTask task, int kind) {
        this(service, task, 0, kind);
    }

    public UpdateServiceAction(BarkUpdateDownloadService service, UpdateTask task, int progress, int kind) {
        this.service = service;
        this.task = task;
        this.progress = progress;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 1) {
            new TaskRunnable(this.service, this.task, this.task.release, 11).run();
            return;
        }
        if (this.service.getCurrentTask() == this.task) {
            this.service.getNotificationManager().notify(BarkUpdateDownloadService.FOREGROUND_ID, this.service.buildProgressNotification(this.task, this.progress));
        }
    }
}
