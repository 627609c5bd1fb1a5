/*
 * Runs a foreground service that keeps the app working in the background and drives
 * MobilityMonitor. Each start makes a silent, vibration-free notification channel on Android O and
 * later. It then posts an ongoing notification that opens MainActivity and enters the foreground.
 * After that it gives MobilityMonitor the application context, starts monitoring and queues a
 * MobilityServiceTask with argument 0 on the monitor's scheduler. onDestroy queues the same task
 * type with argument 1. Any exception during a start stops the service rather than leaving it half
 * started.
 */
package com.zenbefen.zenbefen

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.update.MobilityMonitor
import app.update.MobilityServiceTask
import app.update.NotificationChannels
import foreground.ForegroundCompat
import notifications.ChannelSetup

class BarkMobilityService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return try {
            // Notification channels exist only from API 26; on older versions NotificationCompat
            // ignores the channel id passed to the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                ChannelSetup.prepareChannel()
                val channel = NotificationChannels.createMobilityChannel()
                NotificationChannels.silenceChannel(channel)
                NotificationChannels.disableVibration(channel)
                // Every setting is applied before createNotificationChannel because the system
                // keeps most channel settings fixed once the channel exists.
                ChannelSetup.applyGlobalChannelSettings(channel)
                manager.createNotificationChannel(channel)
            }
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(this, SERVICE_CHANNEL_ID).apply {
                setSmallIcon(R.drawable.ic_stat_name)
                setContentTitle("Barkov")
                setContentText("Фоновая работа приложения")
                setContentIntent(pendingIntent)
                setOngoing(true)
                setSilent(true)
            }.build()
            // From API 29 the start goes through ForegroundCompat; older versions use the plain
            // two-argument startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundCompat.start(this, notification)
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTIFICATION_ID, notification)
            }
            // The application context is stored in the shared monitor, not the service, because it
            // lives as long as the process.
            MobilityMonitor.appContext = applicationContext
            MobilityMonitor.startMonitoring()
            MobilityMonitor.scheduler.execute(MobilityServiceTask(this, 0))
            // START_STICKY asks the system to recreate the service if it is killed; the failure
            // path returns START_NOT_STICKY so a failed start is not repeated.
            Service.START_STICKY
        } catch (e: Exception) {
            stopSelf()
            Service.START_NOT_STICKY
        }
    }

    override fun onDestroy() {
        MobilityMonitor.scheduler.execute(MobilityServiceTask(this, 1))
        super.onDestroy()
    }

    private companion object {
        const val NOTIFICATION_ID = 23_972
        const val SERVICE_CHANNEL_ID = "bark_mobility"
    }
}
