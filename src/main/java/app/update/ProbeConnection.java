/*
 * Binds to the probe service and exchanges Messenger messages with it, keyed by code: 1 for the
 * bind handshake, 2 for ping and 3 for stop. pendingReplies holds one callback per code, each
 * paired with a TimeoutTask on the worker, and close answers every callback still waiting with
 * false. Binder events are passed to the worker, and replies arrive through a main-thread handler,
 * while ReplyTask settles the callback for a code. bind must come first, and requestPing answers
 * false until a code-1 reply has set serviceReady.
 */
package app.update;

import kotlin.ResultKt;
import app.bridge.TaskDispatcher;
import app.camera.ActionDispatcher;
import app.schedule.TimeoutTask;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;
import kotlin.Result;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.zenbefen.zenbefen.Application;
import com.zenbefen.zenbefen.ProbeSocketProtector;
import com.zenbefen.zenbefen.BarkTransportProbeService;

import java.util.LinkedHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ProbeConnection implements ServiceConnection {
    /**
     * Called with this connection on every close, before the pending callbacks are answered.
     */
    public final Function1 onClose;
    /**
     * Must return a Boolean; it is checked before a ping is sent and again when a reply arrives.
     */
    public final Function0 probe;
    public boolean bound;
    /**
     * Stored under the key id in every message bundle that is sent.
     */
    public final String clientId;
    public final Application context;
    /**
     * Maps an Integer code to a Function1 that takes a Boolean; the keys used here are 1, 2 and 3.
     */
    public final LinkedHashMap pendingReplies;
    public final ProbeRequest request;
    public final Network network;
    public final ScheduledExecutorService worker;
    public boolean serviceReady;
    /**
     * Null before a connection is set up and after close; send closes the connection when it is
     * null.
     */
    public Messenger messenger;
    /**
     * Cleared by requestStop and close; ReplyTask treats a positive reply as negative once this is
     * false.
     */
    public volatile boolean active;
    public final ProbeSocketProtector protector;
    public final Messenger replyMessenger;

    public ProbeConnection(String clientId, Network network, ProbeRequest request, ScheduledExecutorService worker, Function0 probe, Function1 protect, Function1 onClose) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(worker, "worker");
        this.clientId = clientId;
        this.network = network;
        this.request = request;
        this.worker = worker;
        this.probe = probe;
        this.onClose = onClose;
        this.context = Application.instance;
        this.pendingReplies = new LinkedHashMap();
        this.active = true;
        this.protector = new ProbeSocketProtector(this, protect);
        // Replies from the probe service arrive on the main thread
        Handler handler = new Handler(Looper.getMainLooper(), new MessageHandler(0, this));
        // Replies are read from replyMessenger, which every sent message names as its replyTo.
        this.replyMessenger = new Messenger(handler);
    }

    public final void send(int what, Function1 initData) {
        try {
            Message msg = Message.obtain(null, what);
            Bundle bundle = new Bundle();
            bundle.putString("id", this.clientId);
            initData.invoke(bundle);
            msg.setData(bundle);
            msg.replyTo = this.replyMessenger;
            Messenger messenger = this.messenger;
            if (messenger == null) {
                throw new IllegalStateException("Required value was null.");
            }
            messenger.send(msg);
        } catch (Exception e) {
            // Any failure, including a missing messenger or an exception from send, closes the
            // connection and answers all pending callbacks with false.
            close();
        }
    }

    public final void bind(Function1 reply) {
        Context context = this.context;
        Intrinsics.checkNotNullParameter(reply, "reply");
        // Registered before binding so that a failed bind, which closes, answers it with false,
        // and so that the timeout scheduled below can find it.
        this.pendingReplies.put(1, reply);
        Object bindResult;
        try {
            bindResult = context.bindService(new Intent(context, BarkTransportProbeService.class), this, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            bindResult = ResultKt.createFailure(e);
        }
        // A thrown exception counts as false, the same as bindService returning false.
        this.bound = (Boolean) (bindResult instanceof Result.Failure ? Boolean.FALSE : bindResult);
        if (this.bound) {
            // The handshake under code 1 gets eight seconds.
            scheduleTimeout(8, 1);
            return;
        }
        try {
            // The binding is released even though bind failed, and errors from unbinding are
            // ignored.
            context.unbindService(this);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        close();
    }

    public final void close() {
        this.active = false;
        this.serviceReady = false;
        this.messenger = null;
        if (this.bound) {
            this.bound = false;
            try {
                this.context.unbindService(this);
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
        }
        // The callbacks are copied and the map cleared before onClose and the callbacks run, so a
        // callback that calls back into this connection sees no pending entries. A second close
        // runs onClose again with nothing left to answer.
        Iterable values = CollectionsKt.toList(this.pendingReplies.values());
        this.pendingReplies.clear();
        this.onClose.invoke(this);
        for (Object reply : values) {
            ((Function1) reply).invoke(Boolean.valueOf(false));
        }
    }

    public final void scheduleTimeout(long seconds, int token) {
        // Captures the callback registered under token at scheduling time, or null if there is
        // none, and gives it with the token to a TimeoutTask that runs after the given seconds.
        final Function1 callback = (Function1) this.pendingReplies.get(Integer.valueOf(token));
        this.worker.schedule(new TimeoutTask(this, token, callback, 1), seconds, TimeUnit.SECONDS);
    }

    public final void requestStop(Function1 reply) {
        Intrinsics.checkNotNullParameter(reply, "reply");
        // Cleared first, so ReplyTask judges a ping reply that arrives meanwhile as false.
        this.active = false;
        // With no messenger there is nothing to tell the service, so closing counts as a
        // successful stop.
        if (this.messenger == null) {
            close();
            reply.invoke(Boolean.valueOf(true));
            return;
        }
        // A second stop while one is pending is refused with false, and the first stays in place.
        if (this.pendingReplies.containsKey(3)) {
            reply.invoke(Boolean.valueOf(false));
            return;
        }
        this.pendingReplies.put(3, reply);
        scheduleTimeout(3, 3);
        send(3, new ActionDispatcher(9));
    }

    public final void requestPing(Function1 reply) {
        Intrinsics.checkNotNullParameter(reply, "reply");
        // probe is called here without a try, so an exception from it reaches the caller rather
        // than closing the connection. A ping that is already pending gets false.
        if (this.serviceReady && this.active && (Boolean) this.probe.invoke() && !this.pendingReplies.containsKey(2)) {
            this.pendingReplies.put(2, reply);
            scheduleTimeout(2, 2);
            send(2, new ActionDispatcher(9));
            return;
        }
        reply.invoke(Boolean.valueOf(false));
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        Intrinsics.checkNotNullParameter(componentName, "name");
        Intrinsics.checkNotNullParameter(binder, "service");
        // Binder callbacks only queue work on the worker, and TaskDispatcher receives the binder.
        this.worker.execute(new TaskDispatcher(this, 24, binder));
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Disconnect, binding death and null binding each queue a DelayedTask on the worker, with
        // ids 0, 1 and 2.
        this.worker.execute(new DelayedTask(this, 0));
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.worker.execute(new DelayedTask(this, 1));
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.worker.execute(new DelayedTask(this, 2));
    }
}
