/*
 * On an app-update broadcast, advances the black-box epoch and stops its notifications, then
 * finishes the remaining work on a background thread.
 */
package com.zenbefen.zenbefen;

import app.bridge.TaskDispatcher;
import app.core.BarkNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BarkBlackBoxPackageReceiver extends BroadcastReceiver {
    public static final int id;

    static {
        id = 0;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!"android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            return;
        }
        Object obj = BarkBlackBoxService.lock;
        BarkNotifications.advanceEpochAndStop(context);
        // goAsync keeps the broadcast pending after onReceive returns, and the PendingResult is
        // handed to the task on the new thread.
        PendingResult pendingResult = goAsync();
        new Thread(new TaskDispatcher(context, 19, pendingResult)).start();
    }
}
