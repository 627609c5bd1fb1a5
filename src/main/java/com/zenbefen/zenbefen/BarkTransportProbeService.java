/*
 * Bound service that starts a CommandServer for a probe on a given non-VPN network when asked
 * through its Messenger. The probe config is built from bundle fields, and the server is torn down
 * later. bindCount acts as a generation number. onBind, onUnbind and onDestroy all increment it,
 * and startProbe keeps a server only if its starting generation is still current. Stop work runs
 * on a single-thread scheduler, which also runs a ServiceStopTask every 250 ms. A successful start
 * sets deadlineNanos to 15 seconds ahead.
 */
package com.zenbefen.zenbefen;

import app.core.ProbeSetup;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import app.update.ActionInvoker;
import app.update.MessageHandler;
import app.update.ProbeSocketAction;
import app.update.ServiceStopTask;
import app.update.DispatchTask;

import com.zenbefen.core.libbox.CommandServer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.ResultKt;

/** Bound service that runs a transport probe command server on a requested network. */
public final class BarkTransportProbeService extends Service {
    public static final int NO_FLAGS = 0;
    /**
     * One thread means all ServiceStopTask runs happen one after another, never at the same time.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public CommandServer commandServer;
    public AtomicBoolean stopRequested;
    public String activeTag;
    public long deadlineNanos;
    /**
     * Volatile so a read on another thread sees the latest lifecycle increment.
     */
    public volatile long bindCount;
    /**
     * Incoming messages are handled on the main looper by MessageHandler.
     */
    public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new MessageHandler(1, this)));

    /**
     * Throws before anything starts if a bundle field is missing or unusable; the message names
     * the bad field. generation is the bindCount seen by the caller.
     */
    public final void startProbe(String tag, Bundle bundle, long generation) throws Exception {
        Network network = (Network) bundle.getParcelable("network");
        if (network == null) {
            throw new IllegalStateException("network");
        }
        NetworkCapabilities networkCapabilities = ((ConnectivityManager) Application.connectivityManager.getValue()).getNetworkCapabilities(network);
        // Null capabilities means ConnectivityManager no longer knows this network.
        if (networkCapabilities == null) {
            throw new IllegalStateException("network");
        }
        // The network must be a non-VPN network with internet access.
        if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String leaf = bundle.getString("leaf");
        if (leaf == null) {
            throw new IllegalStateException("leaf");
        }
        int port = bundle.getInt("port");
        String password = bundle.getString("password");
        if (password == null) {
            throw new IllegalStateException("password");
        }
        String address = bundle.getString("address");
        if (address == null) {
            throw new IllegalStateException("address");
        }
        String config = ProbeSetup.buildProbeConfig(port, leaf, password, address);
        IBinder binder = bundle.getBinder("protector");
        if (binder == null) {
            throw new IllegalStateException("protector");
        }
        AtomicBoolean stopFlag = new AtomicBoolean();
        CommandServer server = ProbeSetup.startCommandServer(network, config, new ProbeSocketAction(generation, this, binder), new ActionInvoker(3, stopFlag), new DispatchTask(this, 1, tag));
        // The fields are set before the generation check, so stopServer can find and close this
        // server if the check fails.
        this.activeTag = tag;
        this.commandServer = server;
        this.stopRequested = stopFlag;
        // A newer bind or unbind happened while starting; discard this server.
        if (generation == this.bindCount) {
            // Example: a probe started at generation 2 while bindCount is still 2 gets a deadline
            // of now plus 15000000000 ns.
            this.deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(15L);
        } else {
            stopServer();
            throw new IllegalStateException("binding");
        }
    }

    /**
     * Clears the fields first, so later readers see no server. Then it closes the service and the
     * server in separate try blocks, so a failure in the first does not skip the second. Errors
     * are dropped. With no server, it only clears the fields.
     */
    public final void stopServer() {
        CommandServer commandServer = this.commandServer;
        this.commandServer = null;
        this.activeTag = null;
        this.stopRequested = null;
        if (commandServer != null) {
            try {
                commandServer.closeService();
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
        }
        if (commandServer != null) {
            try {
                commandServer.close();
            } catch (Throwable th2) {
                ResultKt.createFailure(th2);
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Bumping the generation makes any start still in flight from an earlier bind discard its
        // server.
        this.bindCount++;
        return this.messenger.getBinder();
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        this.bindCount++;
        this.scheduler.execute(new ServiceStopTask(this, 1));
        // Returning false tells the system not to call onRebind for later clients.
        return false;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The first periodic run comes after 250 ms, then runs repeat 250 ms after each one
        // finishes.
        this.scheduler.scheduleWithFixedDelay(new ServiceStopTask(this, 2), 250L, 250L, TimeUnit.MILLISECONDS);
    }

    @Override
    public final void onDestroy() {
        this.bindCount++;
        // The stop task is queued before shutdown, and shutdown still runs tasks already
        // submitted. By default, periodic tasks stop once the executor is shut down.
        this.scheduler.execute(new ServiceStopTask(this, 0));
        this.scheduler.shutdown();
        super.onDestroy();
    }
}
