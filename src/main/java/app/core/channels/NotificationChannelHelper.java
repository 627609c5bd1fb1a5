package app.core.channels;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.provider.Settings;

/**
 * API 26 channel helpers for the two black-box channels, each in its current ("-v2") and legacy
 * form.
 */
public abstract class NotificationChannelHelper {

    public static NotificationChannel createChannel(String id, int importance, String name) {
        return new NotificationChannel(id, name, importance);
    }

    /** The system's default notification sound, which every app may read, with these attributes. */
    public static void setSoundFallback(NotificationChannel channel, AudioAttributes attributes) {
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attributes);
    }

    public static NotificationChannel getStatusChannel(NotificationManager manager) {
        return manager.getNotificationChannel("bark-black-box-status-v2");
    }

    public static NotificationChannel getLegacyStatusChannel(NotificationManager manager) {
        return manager.getNotificationChannel("bark-black-box-status");
    }

    public static NotificationChannel getAlertsChannel(NotificationManager manager) {
        return manager.getNotificationChannel("bark-black-box-alerts-v2");
    }

    public static NotificationChannel getLegacyAlertsChannel(NotificationManager manager) {
        return manager.getNotificationChannel("bark-black-box-alerts");
    }
}
