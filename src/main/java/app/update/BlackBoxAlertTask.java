/*
 * Posts the black-box alert notification for BarkBlackBoxService when run as a Kotlin Function0.
 * The task first checks the epoch captured at construction against the service, then checks
 * notification permission, then builds and posts the notification. All of this happens while
 * holding BarkBlackBoxService.lock, so the work is serialized with any other code that takes that
 * lock.
 */
package app.update;

import app.core.BarkNotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.zenbefen.zenbefen.BarkBlackBoxService;
import com.zenbefen.zenbefen.MainActivity;

import androidx.core.app.NotificationCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BlackBoxAlertTask implements Function0 {
    public final BarkBlackBoxService service;
    public final long epoch;

    public BlackBoxAlertTask(BarkBlackBoxService service, long epoch) {
        this.service = service;
        this.epoch = epoch;
    }

    @Override
    public Object invoke() {
        BarkBlackBoxService srv = this.service;
        long ep = this.epoch;
        synchronized (BarkBlackBoxService.lock) {
            // A task queued for an earlier generation returns here, so a late run never posts an
            // alert for old work.
            if (!srv.isCurrent(ep)) {
                return Unit.INSTANCE;
            }
            if (!BarkNotifications.areNotificationsAllowed(srv)) {
                return Unit.INSTANCE;
            }
            try {
                NotificationManager notificationManager = srv.getSystemService(NotificationManager.class);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(srv, "bark-black-box-alerts-v2");
                notificationBuilder.setSmallIcon(com.zenbefen.zenbefen.R.drawable.ic_launcher_foreground);
                notificationBuilder.setContentTitle("Barkov");
                CharSequence text = "Новое событие чёрного ящика";
                notificationBuilder.setContentText(text);
                // Notification flag 16 is auto-cancel: a tap removes the alert.
                notificationBuilder.setAutoCancel(true);
                // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP, so an already open MainActivity
                // is reused.
                Intent intent = new Intent(srv, MainActivity.class).setAction("com.example.barkvpn.OPEN_BLACK_BOX").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 6202 matches the notification id. FLAG_UPDATE_CURRENT makes an
                // existing PendingIntent with that code take this intent's contents, and Android
                // 12 and later require the mutability flag.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(srv, 6202, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                Notification notification = notificationBuilder.build();
                // Reusing id 6202 replaces any earlier alert instead of adding a second one;
                // DelayedStopTask cancels the same id.
                notificationManager.notify(6202, notification);
            } catch (SecurityException e) {
                // A SecurityException from posting does not propagate; it is handed to the service
                // together with the same epoch.
                srv.postToMainThread(ep);
            }
        }
        return Unit.INSTANCE;
    }
}
