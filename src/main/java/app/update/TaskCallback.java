/*
 * One-argument callback with two uses selected by kind. Kind 0 receives the result of a mode
 * switch started from the tile preferences screen: a null message closes the activity, and a
 * non-null message is shown and the mode list re-enabled. Any other kind receives the number of
 * update bytes downloaded. At most once per 750 ms, and always on the last byte, it saves a
 * downloading snapshot through UpdateManager and posts a percentage to the download service's main
 * handler.
 */
package app.update;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbefen.zenbefen.BarkTilePreferencesActivity;
import com.zenbefen.zenbefen.BarkUpdateDownloadService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

public final class TaskCallback implements Function1 {
    public final int kind;
    public final Object target;
    public final Object view;
    public final Object extra;

    public TaskCallback(Object target, Object view, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.view = view;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String message = (String) obj;
                Activity activity = (BarkTilePreferencesActivity) this.target;
                // Nothing is touched once the activity is finishing or destroyed, so a result that
                // arrives after the user leaves is dropped.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (message == null) {
                        activity.finish();
                    } else {
                        ((TextView) this.view).setText(message);
                        ((ListView) this.extra).setEnabled(true);
                    }
                }
                return Unit.INSTANCE;
            default:
                // Bytes downloaded so far; release.bytes must be non-zero, since the long division
                // below throws on zero.
                long downloaded = ((Long) obj).longValue();
                Ref.LongRef lastUpdate = (Ref.LongRef) this.target;
                UpdateTask updateTask = (UpdateTask) this.view;
                BarkUpdateDownloadService service = (BarkUpdateDownloadService) this.extra;
                long now = SystemClock.elapsedRealtime();
                // Throttle progress updates, but always report the final chunk
                if (now - lastUpdate.element >= 750 || downloaded == updateTask.release.bytes) {
                    synchronized (UpdateManager.instance) {
                        Intrinsics.checkNotNullParameter(service, "context");
                        // The snapshot is saved only while this task is still UpdateManager's
                        // active task and not cancelled. The check and the save both happen under
                        // the UpdateManager lock, so they act as one step.
                        if (UpdateManager.activeTask == updateTask && !updateTask.cancelled.get()) {
                            // The progress fraction is downloaded/bytes clamped to the range 0 to
                            // 1; 512 of 1024 bytes gives 0.5.
                            UpdateManager.saveSnapshot(service, new UpdateSnapshot("downloading", RangesKt.coerceIn(((double) downloaded) / ((double) updateTask.release.bytes), 0.0d, 1.0d), updateTask.release, updateTask.id, null, null, updateTask.status, Integer.valueOf(updateTask.attempts), null, 304), false);
                        }
                    }
                    // The percentage is 100*downloaded/bytes in integer math, capped at 99. For
                    // 1000 of 1024 bytes that is 97, and the final 1024 bytes also yield 99, so
                    // this path never sends 100. The post happens outside the lock and does not
                    // depend on the active-task check.
                    service.mainHandler.post(new UpdateServiceAction(service, updateTask, RangesKt.coerceAtMost((int) ((100 * downloaded) / updateTask.release.bytes), 99), 2));
                    // lastUpdate is shared by every call of this callback, so setting it here
                    // starts the next 750 ms window.
                    lastUpdate.element = now;
                }
                return Unit.INSTANCE;
        }
    }
}
