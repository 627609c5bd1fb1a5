package com.zenbefen.zenbefen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.update.ServiceApi;
import app.update.ServiceCallback;
import app.update.ServiceProxy;

import com.zenbefen.zenbefen.bg.ServiceBinder;

public abstract class IService$Stub extends Binder implements IService {
    /**
     * Null gives null. In the same process, the local object is returned directly. Otherwise a
     * proxy wraps the remote binder.
     */
    public static ServiceApi asInterface(IBinder iBinderQueryLocalInterface) {
        if (iBinderQueryLocalInterface == null) {
            return null;
        }
        IInterface iInterfaceQueryLocalInterface = iBinderQueryLocalInterface.queryLocalInterface("com.zenbefen.zenbefen.IService");
        if (iInterfaceQueryLocalInterface != null && iInterfaceQueryLocalInterface instanceof ServiceApi) {
            return (ServiceApi) iInterfaceQueryLocalInterface;
        }
        ServiceProxy proxy = new ServiceProxy();
        proxy.remote = iBinderQueryLocalInterface;
        return proxy;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // User codes from 1 to LAST_CALL_TRANSACTION (0x00FFFFFF) must carry the interface token.
        if (i >= 1 && i <= 16777215) {
            parcel.enforceInterface("com.zenbefen.zenbefen.IService");
        }
        // 1598968902 is INTERFACE_TRANSACTION, which answers with the descriptor.
        if (i == 1598968902) {
            parcel2.writeString("com.zenbefen.zenbefen.IService");
            return true;
        }
        // Code 1 returns status, 2 unregisters a callback, and 3 registers one.
        if (i == 1) {
            // Assumes that every concrete subclass is ServiceBinder.
            int status = ((ServiceBinder) this).getStatus();
            parcel2.writeNoException();
            parcel2.writeInt(status);
            return true;
        }
        if (i == 2) {
            ServiceCallback callback = IServiceCallback$Stub.asInterface(parcel.readStrongBinder());
            ((ServiceBinder) this).unregisterCallback(callback);
            parcel2.writeNoException();
            return true;
        }
        if (i != 3) {
            return super.onTransact(i, parcel, parcel2, i2);
        }
        ServiceCallback callback2 = IServiceCallback$Stub.asInterface(parcel.readStrongBinder());
        ((ServiceBinder) this).registerCallback(callback2);
        return true;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
