/*
 * Forwards a broadcast's home-visit string to the home-network scheduler, keeping the broadcast
 * alive asynchronously until the work is done.
 */
package com.zenbefen.zenbefen;

import app.dispatch.TaskRunnable;
import app.update.ActionInvoker;
import app.update.HomeNetworkMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BarkHomeNetwork$BarkHomeNetworkReceiver extends BroadcastReceiver {
    public static final int id;

    static {
        id = 0;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String visit = intent.getStringExtra("bark_home_visit");
        // A broadcast without the extra is dropped before goAsync, so nothing is left pending.
        if (visit == null) {
            return;
        }
        PendingResult pendingResult = goAsync();
        // The PendingResult goes to the task wrapped in an ActionInvoker.
        HomeNetworkMonitor.scheduler.execute(new TaskRunnable(context, visit, new ActionInvoker(1, pendingResult), 10));
    }
}
