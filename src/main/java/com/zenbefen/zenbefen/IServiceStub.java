package com.zenbefen.zenbefen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.update.ServiceApi;
import app.update.ServiceCallback;
import app.update.ServiceProxy;

public abstract class IServiceStub extends Binder implements IService {
    /**
     * Null gives null. In the same process, the local object is returned directly. Otherwise a
     * proxy wraps the remote binder.
     */
    public static ServiceApi asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.zenbefen.zenbefen.IService");
        if (local != null && local instanceof ServiceApi) {
            return (ServiceApi) local;
        }
        ServiceProxy proxy = new ServiceProxy();
        proxy.remote = binder;
        return proxy;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // User codes from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION must carry the interface
        // token.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.zenbefen.zenbefen.IService");
        }
        // INTERFACE_TRANSACTION answers with the descriptor.
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("com.zenbefen.zenbefen.IService");
            return true;
        }
        // Code 1 returns status, 2 unregisters a callback, and 3 registers one.
        if (code == 1) {
            int status = getStatus();
            reply.writeNoException();
            reply.writeInt(status);
            return true;
        }
        if (code == 2) {
            ServiceCallback callback = IServiceCallbackStub.asInterface(data.readStrongBinder());
            unregisterCallback(callback);
            reply.writeNoException();
            return true;
        }
        if (code != 3) {
            return super.onTransact(code, data, reply, flags);
        }
        ServiceCallback callback2 = IServiceCallbackStub.asInterface(data.readStrongBinder());
        registerCallback(callback2);
        return true;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
