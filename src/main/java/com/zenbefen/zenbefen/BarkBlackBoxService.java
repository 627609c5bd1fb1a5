/*
 * Runs the black-box foreground service, which executes one background task per active credential.
 * onStartCommand either handles a disable action, which turns the stored notification flag off and
 * stops the service, or checks the start epoch, the stored credential and the notification
 * permission before starting, keeping or replacing the task. Tasks run on a single-thread executor
 * and capture the generation value at submit time. stopCurrentWork bumps that value, so a running
 * task can tell through isCurrent that it is stale.
 */
package com.zenbefen.zenbefen;

import okhttp3.Call;

import app.core.BarkNotifications;
import app.prefs.ServiceProvider;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.update.BlackBoxState;
import app.update.BlackBoxStore;
import app.update.Credentials;
import app.update.ActionInvoker;
import app.update.BlackBoxTask;
import app.update.DelayedStopTask;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class BarkBlackBoxService extends Service {
    /**
     * Compared under lock with the intent's barkBlackBoxEpoch extra; a start carrying an older
     * epoch stops the service.
     */
    public static long epoch;
    public static volatile BarkBlackBoxService instance;
    public volatile Call activeSession;
    public final ExecutorService executor;
    /**
     * Bumped only by stopCurrentWork; each BlackBoxTask gets the value current at its submission.
     */
    public volatile long generation;
    public final SecureRandom random;
    public final Lazy lazyHelper;
    public final Lazy storageLazy;
    public volatile Credentials currentState;
    public final Handler mainHandler;
    public volatile Future runningTask;
    public static final Object lock = new Object();

    public BarkBlackBoxService() {
        this.storageLazy = LazyKt.lazy(new ActionInvoker(0, this));
        this.lazyHelper = LazyKt.lazy(new ServiceProvider(9));
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single thread means at most one BlackBoxTask runs at once.
        this.executor = Executors.newSingleThreadExecutor();
        this.random = new SecureRandom();
    }

    /**
     * For example, a task submitted with 5 gets false once stopCurrentWork has raised generation
     * to 6, or once its thread is interrupted.
     */
    public final boolean isCurrent(long value) {
        return this.generation == value && !Thread.currentThread().isInterrupted();
    }

    public final BlackBoxStore getStorage() {
        return (BlackBoxStore) this.storageLazy.getValue();
    }

    public final Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "bark-black-box-status-v2");
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setContentTitle("Чёрный ящик активен");
        builder.setContentText("Ожидание ошибок и обращений в фоне");
        // Ongoing and only-alert-once, at low priority.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setShowWhen(false);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        // Request codes 6201 and 6202 keep the two PendingIntents distinct.
        builder.addAction(0, "Выключить уведомления", PendingIntent.getService(this, 6201, new Intent(this, BarkBlackBoxService.class).setAction("com.zenbefen.zenbefen.BLACK_BOX_DISABLE"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity.
        builder.setContentIntent(PendingIntent.getActivity(this, 6202, new Intent(this, MainActivity.class).setAction("com.example.barkvpn.OPEN_BLACK_BOX").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }

    public final void postToMainThread(long value) {
        // The DelayedStopTask runs on the main looper and receives value.
        this.mainHandler.post(new DelayedStopTask(this, value, 0));
    }

    public final void stopCurrentWork() {
        // The generation is bumped before cancelling, so a task that wakes after cancellation
        // already fails isCurrent.
        this.generation++;
        Call cancellable = this.activeSession;
        if (cancellable != null) {
            cancellable.cancel();
        }
        Future future = this.runningTask;
        if (future != null) {
            future.cancel(true);
        }
        // Cleared so the next start never treats the same credentials as already running.
        this.currentState = null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        BarkNotifications.ensureChannels(this, true);
    }

    @Override
    public final void onDestroy() {
        stopCurrentWork();
        this.executor.shutdownNow();
        // Cleared only if no newer instance has replaced this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Object activeResult;
        // A null intent counts as a non-disable start.
        boolean disable = "com.zenbefen.zenbefen.BLACK_BOX_DISABLE".equals(intent != null ? intent.getAction() : null);
        int foregroundType = 0;
        if (disable) {
            BarkNotifications.advanceEpochAndStop(this);
            try {
                BlackBoxStore storage = getStorage();
                // The read-modify-write runs under the store lock, and it writes only when the
                // flag was on.
                synchronized (BlackBoxStore.LOCK) {
                    try {
                        BlackBoxState state = storage.readState();
                        if (state.notifications) {
                            state.notifications = false;
                            storage.writeState(state);
                        }
                    } catch (Exception unused) {
                        throw new IllegalStateException("Credential storage unavailable");
                    }
                }
            } catch (Throwable th) {
                // Storage failures are swallowed, and the service still stops.
                ResultKt.createFailure(th);
            }
            stopSelfResult(startId);
            // The system does not recreate the service after a disable.
            return START_NOT_STICKY;
        }
        // A start without an intent, or with the current epoch, may keep the service running
        boolean epochMatches;
        synchronized (lock) {
            // A null intent, as on a sticky restart, counts as current. A missing extra reads as
            // -1, which matches only when epoch is -1.
            epochMatches = intent == null || intent.getLongExtra("barkBlackBoxEpoch", -1L) == epoch;
        }
        try {
            activeResult = getStorage().getActiveCredential();
        } catch (Throwable th2) {
            activeResult = ResultKt.createFailure(th2);
        }
        // A failed lookup becomes null, which leads to the stop path below.
        Pair keyValuePair = (Pair) (activeResult instanceof Result.Failure ? null : activeResult);
        try {
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // FOREGROUND_SERVICE_TYPE_SPECIAL_USE is passed only on API 34+. API 29 to 33
                // receive 0.
                foregroundType = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, 6201, notification, foregroundType);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, 6201, notification, foregroundType);
            } else {
                startForeground(6201, notification);
            }
        } catch (Exception unused2) {
            // If promotion to the foreground fails, the service stops instead of running in the
            // background.
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // All three conditions are needed; otherwise work stops and the service shuts down.
        if (epochMatches && keyValuePair != null && BarkNotifications.areNotificationsAllowed(this)) {
            // Same credentials with a task still running: leave it alone
            if (((Credentials) keyValuePair.getFirst()).sameAs(this.currentState)) {
                Future future = this.runningTask;
                if (future != null && !future.isDone()) {
                    return START_STICKY;
                }
            }
            stopCurrentWork();
            this.currentState = (Credentials) keyValuePair.getFirst();
            // generation is read after stopCurrentWork has incremented it, so the new task carries
            // the fresh value.
            this.runningTask = this.executor.submit(new BlackBoxTask(this, keyValuePair, this.generation));
            return START_STICKY;
        }
        stopCurrentWork();
        // STOP_FOREGROUND_REMOVE also drops the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Cancels notification 6202, which is separate from the foreground notification 6201
        // removed above.
        getSystemService(NotificationManager.class).cancel(6202);
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        return null;
    }
}
