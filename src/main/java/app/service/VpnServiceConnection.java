/*
 * Receives the platform's binding callbacks for one ServiceClient bind attempt and holds the
 * service interface and status receiver while connected. Each callback first checks that its owner
 * still holds this connection, so events from a replaced or unbound connection are ignored.
 * release tears down the service and receiver on reconnect, disconnect, failure and
 * ServiceClient.unbind.
 */
package app.service;

import app.core.StatusConverter;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.update.ServiceApi;

import com.zenbefen.zenbefen.IServiceStub;
import com.zenbefen.zenbefen.bg.ServiceCallbackReceiver;

import kotlin.jvm.internal.Intrinsics;

import com.zenbefen.zenbefen.constant.Status;

public final class VpnServiceConnection implements ServiceConnection {
    public final ServiceClient owner;
    public ServiceApi service;
    public ServiceCallbackReceiver receiver;

    public VpnServiceConnection(ServiceClient owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(binder, "binder");
        ServiceClient owner = this.owner;
        // Callbacks lock the owner, the same monitor used by ServiceClient's synchronized
        // methods, so they serialize with bind, unbind and rebind.
        synchronized (owner) {
            if (owner.connection != this) {
                return;
            }
            // Drops any service and receiver left from an earlier connection of this object before
            // they are replaced.
            release();
            ServiceApi service = IServiceStub.asInterface(binder);
            this.service = service;
            ServiceCallbackReceiver receiver =
                    new ServiceCallbackReceiver(owner, this, service);
            this.receiver = receiver;
            try {
                if (owner.registersCallback) {
                    service.registerCallback(receiver);
                }
                // Reports the current status through the receiver right away, without waiting for
                // a callback from the service.
                receiver.onStateChanged(service.getStatus());
            } catch (RemoteException unused) {
                // On a RemoteException the service is dropped, but owner.connection still refers
                // to this object.
                release();
                owner.listener.onBindFailed();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ServiceClient owner = this.owner;
        synchronized (owner) {
            if (owner.connection != this) {
                return;
            }
            release();
            // A disconnect is reported as Stopped, after passing through StatusConverter.
            owner.listener.onStateChanged(StatusConverter.convert(Status.Stopped));
        }
    }

    @Override
    public void onBindingDied(ComponentName name) {
        ServiceClient owner = this.owner;
        synchronized (owner) {
            if (owner.connection != this) {
                return;
            }
            try {
                // rebind replaces owner.connection with a new connection; the owner's monitor is
                // re-entrant, so its synchronized methods can run here.
                owner.rebind();
            } catch (Exception unused) {
                owner.listener.onBindFailed();
            }
        }
    }

    @Override
    public void onNullBinding(ComponentName name) {
        ServiceClient owner = this.owner;
        synchronized (owner) {
            if (owner.connection == this) {
                // unbind clears owner.connection, so no later callback of this object acts.
                owner.unbind();
                owner.listener.onBindFailed();
            }
        }
    }

    public void release() {
        ServiceApi service = this.service;
        ServiceCallbackReceiver receiver = this.receiver;
        // The fields are cleared before the remote call, so they stay null even if
        // unregisterCallback throws a RemoteException.
        this.service = null;
        this.receiver = null;
        try {
            if (this.owner.registersCallback && receiver != null && service != null) {
                service.unregisterCallback(receiver);
            }
        } catch (RemoteException unused) {
        }
    }
}
