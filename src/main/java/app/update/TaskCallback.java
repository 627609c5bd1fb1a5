package app.update;

import R1.B7;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import app.tasks.DeferredTask;

import com.zenbefen.zenbefen.BarkTilePreferencesActivity;
import com.zenbefen.zenbefen.BarkUpdateDownloadService;

/**
 * Kind 0 reports a mode switch back to the tile screen; any other kind handles download progress
 * in bytes.
 */
public final class TaskCallback implements f4.l_2 {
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
                String str = (String) obj;
                Activity activity = (BarkTilePreferencesActivity) this.target;
                // Results that arrive after the activity is finishing or destroyed are dropped.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // A null result means the switch succeeded; any other value is an error
                    // message to show.
                    if (str == null) {
                        activity.finish();
                    } else {
                        ((TextView) this.view).setText(str);
                        ((ListView) this.extra).setEnabled(true);
                    }
                }
                return R3.l_2.a;
            default:
                // Bytes downloaded so far; info.size must be non-zero, since the long division
                // below throws on zero.
                long longValue = ((Long) obj).longValue();
                g4.q_2 lastUpdate = (g4.q_2) this.target;
                UpdateTask updateTask = (UpdateTask) this.view;
                BarkUpdateDownloadService barkUpdateDownloadService = (BarkUpdateDownloadService) this.extra;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Throttle progress updates, but always report the final chunk
                if (elapsedRealtime - lastUpdate.Q >= 750 || longValue == updateTask.info.size) {
                    synchronized (UpdateManager.instance) {
                        g4.i.e(barkUpdateDownloadService, "context");
                        // The snapshot is saved only while this task is still the active one and
                        // not cancelled.
                        if (UpdateManager.activeTask == updateTask && !updateTask.cancelled.get()) {
                            UpdateManager.saveSnapshot(barkUpdateDownloadService, new UpdateSnapshot("downloading", B7.b(((double) longValue) / ((double) updateTask.info.size), 0.0d, 1.0d), updateTask.info, updateTask.request, null, null, updateTask.destination, Integer.valueOf(updateTask.attempt), null, 304), false);
                        }
                    }
                    // The percentage is computed in long before narrowing, e.g. 512 of 1024 bytes
                    // gives 50; this post runs even when the snapshot was skipped.
                    barkUpdateDownloadService.mainHandler.post(new DeferredTask(barkUpdateDownloadService, updateTask, B7.c((int) ((100 * longValue) / updateTask.info.size), 99), 2));
                    // Set only after a report, so the 750 ms gap is measured from the last report,
                    // not the last chunk.
                    lastUpdate.Q = elapsedRealtime;
                }
                return R3.l_2.a;
        }
    }
}
