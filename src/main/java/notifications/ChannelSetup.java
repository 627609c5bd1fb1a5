package notifications;

import android.app.NotificationChannel;

/**
 * Steps every notification channel of the app goes through before createNotificationChannel (the
 * system keeps most channel settings fixed once the channel exists). Channels exist from API 26;
 * callers check that first.
 */
public final class ChannelSetup {
    private ChannelSetup() {
    }

    /**
     * The call the compiled code makes before it builds a channel (an outline of the API 26 class
     * check); with the check done by the caller there is nothing left to prepare.
     */
    public static void prepareChannel() {
    }

    /**
     * Launcher badges belong to the update-availability channel alone (NotificationChannels.enableBadge
     * turns them back on there), so every channel starts without one.
     */
    public static void applyGlobalChannelSettings(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
