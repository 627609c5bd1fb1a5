/*
 * Handles the badge channel's calls. "show" makes sure the notification channel exists, builds a
 * tap intent back to MainActivity, and posts one notification under a fixed id. "clear" cancels
 * that same id, and any other method name is answered as not implemented. Because the id is fixed,
 * repeated "show" calls replace the notification instead of stacking, and "clear" removes it
 * whichever call posted it.
 */
package badge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zenbefen.zenbefen.MainActivity;
import com.zenbefen.zenbefen.R;

import app.update.NotificationChannels;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import notifications.ChannelSetup;

/**
 * Channel "app.example.vpn/app_update_badge": the launcher badge that tells of an available app
 * update. The badge is a quiet notification on the "bark-update-availability" channel, the one
 * channel whose badge is left on. "show" posts it (optional argument "version", the version name
 * offered) and "clear" removes it; both answer null.
 */
public final class AppUpdateBadgeHandler implements MethodChannel.MethodCallHandler {
    private static final int NOTIFICATION_ID = 4203;
    /**
     * Shares its value with NOTIFICATION_ID, but a PendingIntent request code and a notification
     * id are separate namespaces, so the equality ties nothing together.
     */
    private static final int OPEN_REQUEST_ID = 4203;

    private final Context context;

    public AppUpdateBadgeHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Looked up on every call; nothing is cached between calls.
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if ("show".equals(call.method)) {
            // Checking for a Map first means a non-map argument counts as no version instead of
            // making argument() throw.
            String version = call.arguments instanceof java.util.Map ? call.<String>argument("version") : null;
            // The channel is ensured before notifying, because from API 26 a notification posted
            // to a channel that does not exist is not shown.
            ensureChannel(manager);
            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent. SINGLE_TOP
            // with CLEAR_TOP brings an existing MainActivity forward instead of opening another
            // one on top.
            PendingIntent openIntent = PendingIntent.getActivity(this.context, OPEN_REQUEST_ID,
                    new Intent(this.context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // A null or empty version falls back to the generic text; otherwise the version is
            // shown before the install hint.
            String text = version == null || version.isEmpty()
                    ? "Откройте приложение, чтобы установить новую версию"
                    : "Barkov " + version + " · Откройте приложение, чтобы установить";
            // setNumber(1) gives the launcher badge a count of one. setOnlyAlertOnce keeps a
            // repeated show from alerting again while the notification is still up, and
            // setAutoCancel removes it when it is tapped.
            manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this.context, "bark-update-availability")
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle("Доступно обновление Barkov")
                    .setContentText(text)
                    .setContentIntent(openIntent)
                    .setNumber(1)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build());
            result.success(null);
        } else if ("clear".equals(call.method)) {
            manager.cancel(NOTIFICATION_ID);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /** Creates the channel once; an existing one keeps the settings the user gave it. */
    private static void ensureChannel(NotificationManager manager) {
        // Below API 26 there are no notification channels, so there is nothing to create.
        if (Build.VERSION.SDK_INT < 26 || NotificationChannels.findUpdateAvailabilityChannel(manager) != null) {
            return;
        }
        ChannelSetup.prepareChannel();
        NotificationChannel channel = NotificationChannels.createUpdateAvailabilityChannel();
        // Global settings and the badge flag are applied to the channel object before
        // createNotificationChannel registers it, because most channel settings can no longer be
        // changed by the app after registration.
        ChannelSetup.applyGlobalChannelSettings(channel);
        NotificationChannels.enableBadge(channel);
        manager.createNotificationChannel(channel);
    }
}
