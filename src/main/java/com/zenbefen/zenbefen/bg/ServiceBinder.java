package com.zenbefen.zenbefen.bg;

import app.observer.StatusListener;

import android.os.RemoteCallbackList;

import androidx.lifecycle.D_2;

import app.service.BroadcastDispatcher;
import app.update.ServiceCallback;

import com.zenbefen.zenbefen.IService$Stub;

import app.model.Status2;

import f4.l_2;

import q4.E_2;
import q4.S_2;
import q4.w_2;

import v4.o_2;

import x4.f_2;

import y4.c_2;
import y4.d_2;

/**
 * Binder handed to clients; keeps the remote callback list and follows the status provider through
 * a listener registered at construction.
 */
public final class ServiceBinder extends IService$Stub {

    public final RemoteCallbackList callbacks;

    public final c_2 broadcastLock;

    public final StatusListener statusListener;

    public final D_2 statusProvider;

    public ServiceBinder(D_2 statusProvider) {
        // With this descriptor attached, in-process callers get this object back from
        // queryLocalInterface instead of a proxy.
        attachInterface(this, "com.zenbefen.zenbefen.IService");
        this.statusProvider = statusProvider;
        this.callbacks = new RemoteCallbackList<>();
        this.broadcastLock = d_2.a();
        StatusListener listener = new StatusListener(1, this);
        this.statusListener = listener;
        statusProvider.f(listener);
    }

    @Override
    public int getStatus() {
        Status2 status2 = (Status2) this.statusProvider.d();
        if (status2 == null) {
            // No status yet reads as Stopped; the ordinal crosses the binder, so both sides must
            // share the enum order.
            status2 = Status2.Stopped;
        }
        return status2.ordinal();
    }

    @Override
    public void registerCallback(ServiceCallback serviceCallback) {
        this.callbacks.register(serviceCallback);
    }

    @Override
    public void unregisterCallback(ServiceCallback serviceCallback) {
        this.callbacks.unregister(serviceCallback);
    }

    public final void launchBroadcast(l_2 callback) {
        S_2 scope = S_2.Q;
        f_2 executionContext = E_2.a;
        w_2.n(scope, o_2.a, null, new BroadcastDispatcher(this, callback, null), 2);
    }
}
