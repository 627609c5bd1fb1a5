package app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.lifecycle.MutableLiveData;

import app.update.ActionInvoker;

import com.zenbefen.zenbefen.constant.Status;

/**
 * The VPN service's foreground notification (channel "service", with the close action that
 * broadcasts com.zenbefen.app.SERVICE_CLOSE). The first show puts the service in the foreground;
 * later shows replace the text; close takes the service out of the foreground and removes it.
 */
public final class ServiceNotification {
    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "service";

    public final MutableLiveData<Status> status;
    public final Service service;
    public boolean foreground;

    public ServiceNotification(MutableLiveData<Status> status, Service service) {
        this.status = status;
        this.service = service;
    }

    /** Shows the profile name with the text of textRes. */
    public void show(int textRes, String name) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = service.getSystemService(NotificationManager.class);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
            }
        }
        NotificationCompat.Builder builder = (NotificationCompat.Builder) new ActionInvoker(11, this).invoke();
        builder.setContentTitle(name);
        builder.setContentText(service.getText(textRes));
        Notification notification = builder.build();
        if (!foreground) {
            service.startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } else {
            NotificationManager manager = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    public void close() {
        foreground = false;
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }
}
