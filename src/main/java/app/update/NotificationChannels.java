/*
 * Static helpers that build the app's notification channels, each with a fixed id, display name
 * and importance, and that adjust or look up those channels. The setters only change the
 * NotificationChannel object, which takes effect once it is passed to
 * NotificationManager.createNotificationChannel. Android keeps any settings the user has changed
 * on a channel that already exists. requestNetworkCallback is a thin wrapper over
 * ConnectivityManager.
 */
package app.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;

import app.service.NetworkRequestCallback;
import app.service.NetworkRequests;

public abstract class NotificationChannels {
    public static NotificationChannel createUpdateAvailabilityChannel() {
        CharSequence text = "Доступные обновления Barkov";
        // IMPORTANCE_LOW: shown without sound.
        return new NotificationChannel("bark-update-availability", text, NotificationManager.IMPORTANCE_LOW);
    }

    public static void enableBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static NotificationChannel createUpdatesChannel() {
        CharSequence text = "Обновления Barkov";
        // This channel has the same low importance as the availability channel but its own id.
        return new NotificationChannel("bark-updates", text, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createServiceChannel() {
        return new NotificationChannel("service", "Barkov", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createHomeNetworkChannel() {
        CharSequence text = "В сети Bark";
        // IMPORTANCE_DEFAULT, the only channel here that can make sound by default.
        return new NotificationChannel("bark_home_network", text, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel findUpdateAvailabilityChannel(NotificationManager manager) {
        // Returns null when no channel with this id has been created.
        return manager.getNotificationChannel("bark-update-availability");
    }

    public static void silenceChannel(NotificationChannel channel) {
        // A null sound URI makes the channel silent.
        channel.setSound((Uri) null, (AudioAttributes) null);
    }

    public static void requestNetworkCallback(ConnectivityManager connectivityManager, NetworkRequestCallback networkCallback, Handler handler) {
        // Callbacks run on the given handler's thread, and the request lasts until the callback is
        // unregistered.
        connectivityManager.requestNetwork(NetworkRequests.defaultRequest, networkCallback, handler);
    }

    public static NotificationChannel createMobilityChannel() {
        CharSequence text = "Фоновая работа приложения";
        return new NotificationChannel("bark_mobility", text, NotificationManager.IMPORTANCE_LOW);
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

}
