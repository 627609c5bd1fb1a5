/*
 * Runs one update download at a time as a data-sync foreground service, working with
 * UpdateManager, which holds the active task and its stored snapshot. onStartCommand adopts the
 * task named in the intent only if it is UpdateManager's active, uncancelled task. It then enters
 * the foreground and hands the work to a single-thread executor; a cancel action goes to
 * UpdateManager instead. updateTaskStatus writes status changes to the snapshot under the
 * UpdateManager lock and posts an UpdateServiceAction to the main thread. finishTask leaves the
 * foreground, stops the service and may post a completion notification, while onDestroy and
 * onTimeout fail an unfinished task as INTERRUPTED.
 */
package com.zenbefen.zenbefen

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.dispatch.TaskRunnable
import app.update.DispatchTask
import app.update.NotificationChannels
import app.update.UpdateFailure
import app.update.UpdateManager
import app.update.UpdateServiceAction
import app.update.UpdateTask
import notifications.ChannelSetup
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BarkUpdateDownloadService : Service() {
    /**
     * A single thread means at most one UpdateServiceAction job runs at once; shutdownNow in
     * onDestroy interrupts it.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This is the task the service owns; identity checks against it decide whether a start or a
     * finish applies.
     */
    var currentTask: UpdateTask? = null
    var lastStartId = 0

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getNotificationManager()
            ChannelSetup.prepareChannel()
            manager.createNotificationChannel(
                NotificationChannels.createUpdatesChannel()
                    .also(ChannelSetup::applyGlobalChannelSettings),
            )
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // A cancel stops the service only when it owns no task; otherwise the service keeps
        // running.
        if (intent?.action == ACTION_CANCEL) {
            UpdateManager.instance.cancel(this, intent?.getStringExtra(EXTRA_TASK_ID))
            if (currentTask == null) {
                stopSelfResult(startId)
            }
            return START_NOT_STICKY
        }
        val requestedId = intent?.getStringExtra(EXTRA_TASK_ID)
        // Only the active, not cancelled task may be taken over by this start
        val task: UpdateTask? = synchronized(UpdateManager.instance) {
            val active = UpdateManager.activeTask
            // Example: if the intent names task "a" and the active task is "a" but cancelled, the
            // result is null and the notification falls back to currentTask.
            if (active != null && active.id == requestedId && !active.cancelled.get()) active else null
        }
        try {
            // The foreground is entered before any early return, including starts that stop right
            // away; with no adoptable task, the notification is built from currentTask or from
            // null.
            startForegroundCompat(
                task ?: currentTask,
                0,
            )
        } catch (e: Exception) {
            // If entering the foreground throws, the adopted task is failed as UNAVAILABLE instead
            // of staying active with no service running it.
            task?.let { UpdateManager.instance.failTask(this, it, UpdateFailure.UNAVAILABLE) }
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
        if (task == null) {
            if (currentTask == null) {
                // With no adoptable task and nothing running, the notification just shown is
                // removed and the service stops.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelfResult(startId)
            }
            return START_NOT_STICKY
        }
        // A repeated start for the task already running does not queue a second job.
        if (currentTask === task) return START_NOT_STICKY
        currentTask = task
        task.cancelCallback = DispatchTask(this, 2, task)
        val manager = getNotificationManager()
        // This clears a completion notification left by an earlier task before the new task
        // starts.
        manager.cancel(COMPLETE_ID)
        executor.execute(UpdateServiceAction(this, task, 1))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // An unfinished task is detached and failed as INTERRUPTED, because the executor is shut
        // down next and will not finish it.
        currentTask?.let { task ->
            task.cancelCallback = null
            UpdateManager.instance.failTask(this, task, UpdateFailure.INTERRUPTED)
        }
        currentTask = null
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * The system calls this when the foreground service runs out of time. The task is failed and
     * then finished with failed=true, so the user sees the incomplete-download notification, and
     * then the service stops.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        val task = currentTask
        if (task != null) {
            UpdateManager.instance.failTask(this, task, UpdateFailure.INTERRUPTED)
            finishTask(task, completed = false, failed = true, canceled = false)
        }
        stopSelf()
    }

    fun updateTaskStatus(task: UpdateTask, status: String, attempts: Int) {
        synchronized(UpdateManager.instance) {
            // Unknown statuses and attempt counts outside 1..3 throw IllegalArgumentException; the
            // upper bound matches the "of 3" in the retry message.
            require(status in setOf("checking", "downloading", "retrying", "verifying") && attempts in 1..3)
            // A stale or cancelled task writes nothing, but the post below still runs for it.
            if (UpdateManager.activeTask === task && !task.cancelled.get()) {
                task.status = status
                task.attempts = attempts
                // The snapshot is read, changed only in status and attempts, and written back
                // under the same lock, so two calls to this method cannot interleave.
                UpdateManager.saveSnapshot(
                    this,
                    UpdateManager.loadSnapshot(this).copy(status, attempts),
                    true,
                )
            }
        }
        mainHandler.post(UpdateServiceAction(this, task, 0))
    }

    fun finishTask(
        task: UpdateTask,
        completed: Boolean,
        failed: Boolean,
        canceled: Boolean,
    ) {
        // The callback is cleared even for a task this service no longer owns; the rest runs only
        // for the current task.
        task.cancelCallback = null
        if (currentTask !== task) {
            return
        }
        currentTask = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Passing lastStartId means a start that arrived after this task began keeps the service
        // alive.
        stopSelfResult(lastStartId)
        // When all three flags are false, the finish is silent: the foreground and the service
        // stop, and no completion notification is posted.
        if (!completed && !failed && !canceled) {
            return
        }
        // completed outranks canceled, which outranks failed; for example, completed=false,
        // failed=true, canceled=true shows the changed-update text.
        val message = when {
            completed -> "Обновление готово"
            canceled -> "Обновление изменилось"
            else -> "Загрузка не завершена"
        }
        val detail = when {
            completed -> "Barkov ${task.release.version} · Откройте приложение для установки"
            canceled -> "Откройте приложение, чтобы проверить доступную версию."
            else -> UpdateManager.instance.reconcileState(this)["error"] as? String
                ?: "Не удалось скачать и проверить обновление. Можно попробовать ещё раз."
        }
        val openIntent = PendingIntent.getActivity(
            this,
            OPEN_REQUEST_ID,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val completion = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_stat_name)
            setColor(BRAND_COLOR)
            setContentTitle(message)
            setContentText(detail)
            setContentIntent(openIntent)
            setAutoCancel(true)
            setOnlyAlertOnce(true)
        }.build()
        // A failure to post this notification is swallowed, since the task has already been
        // released.
        runCatching {
            getNotificationManager().notify(COMPLETE_ID, completion)
        }
    }

    /**
     * Drives the update steps of app.dispatch.TaskRunnable on the executor: kind 11 downloads,
     * kind 12 verifies, kind 13 judges a failure. A finished download is verified next; a verified
     * file becomes the ready APK (a failure to move it in place is judged as STORAGE); a retry runs
     * the download again as the next attempt; anything else fails the task with the failure
     * canRetry judged. Finishing is posted to the main thread, behind any manifest rejection
     * UpdateDownloader posted there, which then leaves nothing to finish.
     */
    fun finishUpdate(task: UpdateTask, verified: Boolean, retry: Boolean, downloaded: Boolean) {
        val partial = UpdateManager.partialFile(this, task)
        when {
            downloaded -> {
                updateTaskStatus(task, "verifying", task.attempts)
                runStep(TaskRunnable(this, task, partial, 12))
            }

            verified -> try {
                if (UpdateManager.instance.completeDownload(this, task, partial)) {
                    mainHandler.post { finishTask(task, completed = true, failed = false, canceled = false) }
                }
            } catch (e: Exception) {
                runStep(TaskRunnable(this, task, UpdateFailure.STORAGE, 13))
            }

            retry -> {
                updateTaskStatus(task, "retrying", task.attempts + 1)
                runStep(TaskRunnable(this, task, task.release, 11))
            }

            else -> mainHandler.post {
                UpdateManager.instance.failTask(this, task, task.failure ?: UpdateFailure.UNAVAILABLE)
                finishTask(task, completed = false, failed = true, canceled = false)
            }
        }
    }

    /**
     * Queues the next step behind the current one. After onDestroy the executor refuses it; the
     * task was already failed as INTERRUPTED there.
     */
    private fun runStep(step: TaskRunnable) {
        runCatching { executor.execute(step) }
    }

    @Suppress("SameParameterValue")
    private fun startForegroundCompat(
        task: UpdateTask?,
        progress: Int,
    ) {
        val notification = buildProgressNotification(
            task,
            progress,
        )
        // FOREGROUND_SERVICE_TYPE_DATA_SYNC exists only from API 29, so 0 is used below that,
        // where startForeground takes no type.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        // API 34 is checked before API 29 so newer devices take their own branch rather than the
        // API 29 one.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> ServiceCompat.startForeground(
                this,
                FOREGROUND_ID,
                notification,
                type,
            )

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> ServiceCompat.startForeground(
                this,
                FOREGROUND_ID,
                notification,
                type,
            )

            else -> {
                @Suppress("DEPRECATION")
                startForeground(FOREGROUND_ID, notification)
            }
        }
    }

    fun buildProgressNotification(
        task: UpdateTask?,
        progress: Int,
    ): Notification {
        // A null task, as when the foreground is entered with nothing adoptable, is shown as
        // checking.
        val status = task?.status ?: "checking"
        val message = when (status) {
            "verifying" -> "Проверка файла обновления"
            "checking" -> "Проверка доступной версии"
            "retrying" -> "Соединение прервалось · Повтор ${task?.attempts ?: 1} из 3"
            else -> "Скачивание в фоне · $progress%"
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_stat_name)
            setContentTitle("Обновление Barkov")
            setColor(BRAND_COLOR)
            setContentText(message)
            val openIntent = PendingIntent.getActivity(
                this@BarkUpdateDownloadService, OPEN_REQUEST_ID,
                Intent(this@BarkUpdateDownloadService, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            setContentIntent(openIntent)
            setOnlyAlertOnce(true)
            setShowWhen(false)
            setOngoing(true)
            // Only an actual download shows determinate progress
            val indeterminate = status != "downloading"
            setProgress(100, progress, indeterminate)
            setPriority(NotificationCompat.PRIORITY_LOW)
            if (task != null) {
                // The data URI carries the task id because PendingIntent matching ignores extras;
                // without it, cancel intents for different tasks would be treated as the same one.
                // FLAG_UPDATE_CURRENT refreshes the extra.
                val cancelIntent = PendingIntent.getService(
                    this@BarkUpdateDownloadService,
                    CANCEL_REQUEST_ID,
                    Intent(
                        this@BarkUpdateDownloadService,
                        BarkUpdateDownloadService::class.java,
                    )
                        .setAction(ACTION_CANCEL)
                        .setData(Uri.parse("barkov-update://cancel/${task.id}"))
                        .putExtra(EXTRA_TASK_ID, task.id),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                addAction(0, "Отменить", cancelIntent)
            }
        }
        return notification.build()
    }

    fun getNotificationManager(): NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        const val ACTION_CANCEL = "com.zenbefen.zenbefen.UPDATE_DOWNLOAD_CANCEL"
        const val EXTRA_TASK_ID = "task"
        /** Read by DispatchTask kind 2 before its silent finishTask; no flags are set. */
        const val defaultFlags = 0
        /**
         * FOREGROUND_ID and CANCEL_REQUEST_ID share a value but never clash, since notification
         * ids and PendingIntent request codes are separate.
         */
        const val FOREGROUND_ID = 4201
        private const val COMPLETE_ID = 4202
        private const val CANCEL_REQUEST_ID = 4201
        private const val OPEN_REQUEST_ID = 4202
        private const val CHANNEL_ID = "bark-updates"
        private const val BRAND_COLOR = -2731193
    }
}
