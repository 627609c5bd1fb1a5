/*
 * Binder side of the service's IPC interface. It reports status as an ordinal, keeps client
 * callbacks in a RemoteCallbackList, and observes the status LiveData forever through a
 * StatusListener built on this binder. Its owner must remove that observer and kill the list when
 * done, as ProxyService.onDestroy does. broadcast launches a BroadcastDispatcher coroutine on the
 * main dispatcher, and broadcastLock is a mutex that starts unlocked.
 */
package com.zenbefen.zenbefen.bg;

import app.observer.StatusListener;

import android.os.RemoteCallbackList;

import androidx.lifecycle.MutableLiveData;

import app.service.BroadcastDispatcher;
import app.update.ServiceCallback;

import com.zenbefen.zenbefen.IServiceStub;

import com.zenbefen.zenbefen.constant.Status;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import kotlinx.coroutines.CoroutineStart;

import kotlinx.coroutines.GlobalScope;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

public final class ServiceBinder extends IServiceStub {

    public final RemoteCallbackList callbacks;

    public final Mutex broadcastLock;

    public final StatusListener statusListener;

    public final MutableLiveData<Status> statusProvider;

    public ServiceBinder(MutableLiveData<Status> statusProvider) {
        // Registers this object as the local implementation of that descriptor, so callers in the
        // same process get it directly instead of a proxy.
        attachInterface(this, "com.zenbefen.zenbefen.IService");
        this.statusProvider = statusProvider;
        this.callbacks = new RemoteCallbackList<>();
        this.broadcastLock = MutexKt.Mutex(false);
        StatusListener listener = new StatusListener(this);
        this.statusListener = listener;
        statusProvider.observeForever(listener);
    }

    @Override
    public int getStatus() {
        Status status = this.statusProvider.getValue();
        if (status == null) {
            // A LiveData with no value yet reads as Stopped, so clients always get a valid
            // ordinal.
            status = Status.Stopped;
        }
        return status.ordinal();
    }

    @Override
    public void registerCallback(ServiceCallback serviceCallback) {
        this.callbacks.register(serviceCallback);
    }

    @Override
    public void unregisterCallback(ServiceCallback serviceCallback) {
        this.callbacks.unregister(serviceCallback);
    }

    public final void broadcast(Function1 callback) {
        // Returns at once, and the dispatch runs later on the main thread in GlobalScope, so it is
        // not tied to the service's lifetime.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, new BroadcastDispatcher(this, callback));
    }
}
