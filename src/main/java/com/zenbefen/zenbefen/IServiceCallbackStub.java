package com.zenbefen.zenbefen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.update.ServiceCallback;
import app.update.ServiceCallbackProxy;

public abstract class IServiceCallbackStub extends Binder implements IServiceCallback {
    public static ServiceCallback asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // Returns the local object for in-process binders and a proxy otherwise. Null gives null.
        IInterface local = binder.queryLocalInterface("com.zenbefen.zenbefen.IServiceCallback");
        if (local != null && local instanceof ServiceCallback) {
            return (ServiceCallback) local;
        }
        ServiceCallbackProxy proxy = new ServiceCallbackProxy();
        proxy.remote = binder;
        return proxy;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // User codes from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION must carry the interface
        // token.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.zenbefen.zenbefen.IServiceCallback");
        }
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("com.zenbefen.zenbefen.IServiceCallback");
            return true;
        }
        // Code 1 reports a state change, and code 2 delivers an int and a message string.
        if (code == 1) {
            int status = data.readInt();
            onStateChanged(status);
            reply.writeNoException();
            return true;
        }
        if (code == 2) {
            int type = data.readInt();
            String message = data.readString();
            onMessage(type, message);
            reply.writeNoException();
            return true;
        }
        if (code == 3) {
            // The payload is read and ignored.
            data.readString();
            reply.writeNoException();
            return true;
        }
        if (code != 4) {
            return super.onTransact(code, data, reply, flags);
        }
        // The payload is read and ignored.
        data.createStringArrayList();
        reply.writeNoException();
        return true;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
