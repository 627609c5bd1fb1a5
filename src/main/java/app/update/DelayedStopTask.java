package app.update;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentCallbacks2;

import com.zenbefen.zenbefen.BarkBlackBoxService;

import io.sentry.android.core.AppComponentsBreadcrumbsIntegration;

/**
 * A nonzero kind forwards the epoch to the breadcrumbs integration; kind 0 tears down the
 * black-box service.
 */
public final class DelayedStopTask implements Runnable {

    public final int kind;
    public final ComponentCallbacks2 owner;
    public final long epoch;

    public DelayedStopTask(ComponentCallbacks2 owner, long epoch, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.epoch = epoch;
    }

    @Override
    public void run() {
        if (kind != 0) {
            final AppComponentsBreadcrumbsIntegration self = (AppComponentsBreadcrumbsIntegration) owner;
            // The integration records the low-memory breadcrumb itself (its capture method is
            // private), stamped when it runs rather than at the epoch.
            self.onLowMemory();
            return;
        }

        BarkBlackBoxService self = (BarkBlackBoxService) owner;
        long epoch = this.epoch;
        // only stop if no newer generation has started since this task was scheduled
        if (self.generation != epoch) {
            return;
        }
        self.stopCurrentWork();
        // STOP_FOREGROUND_REMOVE drops the foreground notification; alert id 6202 is cancelled
        // on its own next.
        self.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        ((NotificationManager) self.getSystemService(NotificationManager.class)).cancel(6202);
        // stopSelf comes last, after the work and notifications are cleared.
        self.stopSelf();
    }

}
