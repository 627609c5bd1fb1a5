/*
 * Manages the two notification channels and the start and stop of BarkBlackBoxService, coordinated
 * through the service's shared lock and epoch counter. Callers read the epoch with getBarkEpoch
 * and later pass it to startServiceForEpoch, which starts the service only if the epoch is
 * unchanged. advanceEpochAndStop raises the epoch, so every epoch read earlier stops matching, and
 * then tears down the service and its notifications. ensureChannels moves each legacy channel to a
 * "-v2" id while keeping the user's settings, and areNotificationsAllowed reports whether the app
 * can post at all.
 */
package app.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import app.core.channels.NotificationChannelHelper;
import com.zenbefen.zenbefen.BarkBlackBoxService;
import com.zenbefen.zenbefen.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import notifications.ChannelSetup;

public abstract class BarkNotifications {

    /**
     * Reads under the same lock that startServiceForEpoch and advanceEpochAndStop hold, so the
     * value is never seen halfway through an advance.
     */
    public static long getBarkEpoch() {
        long epoch;
        synchronized (BarkBlackBoxService.lock) {
            epoch = BarkBlackBoxService.epoch;
        }
        return epoch;
    }

    /**
     * Creates the channel {@code id}, copying the settings of the older channel {@code legacyId} when it
     * exists, and removes the older channel once the new one is in place.
     */
    public static void ensureChannel(NotificationManager manager, String id, String legacyId, String name, int importance, boolean createIfMissing) {
        NotificationChannel channel;
        // The legacy channel is read first because it supplies the importance and the sound,
        // vibration and light settings copied below. It also decides whether the legacy deletion
        // at the end runs.
        NotificationChannel notificationChannel = manager.getNotificationChannel(legacyId);
        if (manager.getNotificationChannel(id) == null) {
            // With no legacy channel, the new channel is made only when createIfMissing is true.
            // For example, ensureChannels(context, false) on a device that never had the old
            // channels creates nothing.
            if (notificationChannel == null && !createIfMissing) {
                return;
            }
            ChannelSetup.prepareChannel();
            // A legacy channel's importance wins over the argument, so a level the user chose for
            // the old channel carries over.
            channel = NotificationChannelHelper.createChannel(id, notificationChannel != null ? notificationChannel.getImportance() : importance, name);
            ChannelSetup.applyGlobalChannelSettings(channel);
            if (notificationChannel != null) {
                channel.setSound(notificationChannel.getSound(), notificationChannel.getAudioAttributes());
                // getVibrationEffect only exists from API 35. On older devices, or when the legacy
                // channel has no effect, its plain vibration pattern is copied instead.
                VibrationEffect vibrationEffect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ? notificationChannel.getVibrationEffect() : null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && vibrationEffect != null) {
                    channel.setVibrationEffect(vibrationEffect);
                } else {
                    channel.setVibrationPattern(notificationChannel.getVibrationPattern());
                }
                // Set after the pattern or effect, so the copied on/off flag is the one the new
                // channel ends up with.
                channel.enableVibration(notificationChannel.shouldVibrate());
                channel.setLightColor(notificationChannel.getLightColor());
                channel.enableLights(notificationChannel.shouldShowLights());
            }

            try {
                manager.createNotificationChannel(channel);
            } catch (SecurityException e) {
                // A retry is only attempted when a copied legacy sound could be the cause.
                // Otherwise the SecurityException reaches the caller and no new channel exists.
                Uri sound = notificationChannel != null ? notificationChannel.getSound() : null;
                if (sound == null) {
                    throw e;
                }
                // The copied sound may not be accessible; retry with the fallback sound settings.
                NotificationChannelHelper.setSoundFallback(channel, notificationChannel.getAudioAttributes());
                manager.createNotificationChannel(channel);
            }
        }

        // The legacy channel is deleted only once the new id is confirmed registered, so a failed
        // creation keeps the user's old settings. This also runs on later calls where the new
        // channel already existed. A failed delete is ignored, which leaves the legacy channel for
        // the next call to retry.
        if (notificationChannel != null && manager.getNotificationChannel(id) != null) {
            try {
                manager.deleteNotificationChannel(legacyId);
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * recreate is passed on as createIfMissing for both channels. Without it, only channels that
     * have a legacy copy are migrated.
     */
    public static void ensureChannels(Context context, boolean recreate) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Notification channels exist only from API 26, so older devices need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Intrinsics.checkNotNull(manager);
        // The importances apply only when no legacy channel supplies its own importance.
        ensureChannel(manager, "bark-black-box-status-v2", "bark-black-box-status", "Работа чёрного ящика", NotificationManager.IMPORTANCE_LOW, recreate);
        ensureChannel(manager, "bark-black-box-alerts-v2", "bark-black-box-alerts", "Ошибки и обращения", NotificationManager.IMPORTANCE_DEFAULT, recreate);
    }

    public static boolean areNotificationsAllowed(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // On API 33 and up, the runtime POST_NOTIFICATIONS permission must be granted before
        // anything else counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // App-level switch: turning off all of the app's notifications returns false before any
        // channel is checked.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Prefers the v2 channel and falls back to the legacy one when migration has not
            // happened. A channel that exists under neither id does not block.
            NotificationChannel status = NotificationChannelHelper.getStatusChannel(manager);
            NotificationChannel statusChannel = status == null ? NotificationChannelHelper.getLegacyStatusChannel(manager) : status;
            NotificationChannel alerts = NotificationChannelHelper.getAlertsChannel(manager);
            NotificationChannel alertsChannel = alerts == null ? NotificationChannelHelper.getLegacyAlertsChannel(manager) : alerts;
            // The user blocking either channel is reported as not allowed.
            if ((statusChannel != null && statusChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) || (alertsChannel != null && alertsChannel.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The epoch compare and the start happen under one lock, so advanceEpochAndStop cannot run
     * between them. Example: getBarkEpoch returns 4, then advanceEpochAndStop sets 5, and
     * startServiceForEpoch(ctx, 4) returns false without starting anything. The inner synchronized
     * re-enters the same monitor, which Java allows, so it adds no further exclusion.
     */
    public static boolean startServiceForEpoch(MainActivity context, long epoch) {
        Intrinsics.checkNotNullParameter(context, "context");
        Object lock = BarkBlackBoxService.lock;
        synchronized (lock) {
            if (epoch != BarkBlackBoxService.epoch) {
                return false;
            }
            synchronized (lock) {
                // The intent carries the epoch under the extra "barkBlackBoxEpoch", so the service
                // can tell which start request it belongs to.
                ContextCompat.startForegroundService(context, new Intent(context, BarkBlackBoxService.class).putExtra("barkBlackBoxEpoch", BarkBlackBoxService.epoch));
                return true;
            }
        }
    }

    /**
     * All steps run under the lock: the epoch rises first, so a concurrent startServiceForEpoch
     * with the old value fails. Then any running instance's work is stopped, notifications 6201
     * and 6202 are cancelled, and the service is stopped.
     */
    public static void advanceEpochAndStop(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        synchronized (BarkBlackBoxService.lock) {
            BarkBlackBoxService.epoch++;
            BarkBlackBoxService service = BarkBlackBoxService.instance;
            if (service != null) {
                service.stopCurrentWork();
            }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.cancel(6201);
            manager.cancel(6202);
            context.stopService(new Intent(context, BarkBlackBoxService.class));
        }
    }
}
