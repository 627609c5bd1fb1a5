package com.zenbefen.zenbefen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.update.ServiceCallback;
import app.update.ServiceCallbackProxy;

import com.zenbefen.zenbefen.bg.ServiceConnection$Binding$onServiceConnected$1$receiver$1;

public abstract class IServiceCallback$Stub extends Binder implements IServiceCallback {
    public static ServiceCallback asInterface(IBinder iBinderQueryLocalInterface) {
        if (iBinderQueryLocalInterface == null) {
            return null;
        }
        // Returns the local object for in-process binders and a proxy otherwise. Null gives null.
        IInterface iInterfaceQueryLocalInterface = iBinderQueryLocalInterface.queryLocalInterface("com.zenbefen.zenbefen.IServiceCallback");
        if (iInterfaceQueryLocalInterface != null && iInterfaceQueryLocalInterface instanceof ServiceCallback) {
            return (ServiceCallback) iInterfaceQueryLocalInterface;
        }
        ServiceCallbackProxy proxy = new ServiceCallbackProxy();
        proxy.remote = iBinderQueryLocalInterface;
        return proxy;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // User codes from 1 to LAST_CALL_TRANSACTION must carry the interface token. 1598968902 is
        // INTERFACE_TRANSACTION.
        if (i >= 1 && i <= 16777215) {
            parcel.enforceInterface("com.zenbefen.zenbefen.IServiceCallback");
        }
        if (i == 1598968902) {
            parcel2.writeString("com.zenbefen.zenbefen.IServiceCallback");
            return true;
        }
        // Code 1 reports a state change, and code 2 delivers an int and a message string.
        if (i == 1) {
            int i3 = parcel.readInt();
            ((ServiceConnection$Binding$onServiceConnected$1$receiver$1) this).onStateChanged(i3);
            parcel2.writeNoException();
            return true;
        }
        if (i == 2) {
            int i4 = parcel.readInt();
            String string = parcel.readString();
            ((ServiceConnection$Binding$onServiceConnected$1$receiver$1) this).onMessage(i4, string);
            parcel2.writeNoException();
            return true;
        }
        if (i == 3) {
            // The payload is read and ignored.
            parcel.readString();
            parcel2.writeNoException();
            return true;
        }
        if (i != 4) {
            return super.onTransact(i, parcel, parcel2, i2);
        }
        // The payload is read and ignored.
        parcel.createStringArrayList();
        parcel2.writeNoException();
        return true;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
