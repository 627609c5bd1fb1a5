package app.update;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side binder proxy. Every call writes the IService token first, and codes 1, 2 and 3 must
 * match the receiving stub.
 */
public final class ServiceProxy implements ServiceApi {
    public IBinder remote;

    @Override
    public void registerCallback(ServiceCallback callback) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("com.zenbefen.zenbefen.IService");
            obtain.writeStrongInterface(callback);
            // FLAG_ONEWAY: the call returns without waiting and has no reply, so remote failures
            // are not seen here.
            this.remote.transact(3, obtain, (Parcel) null, IBinder.FLAG_ONEWAY);
        } finally {
            obtain.recycle();
        }
    }

    @Override
    public void unregisterCallback(ServiceCallback callback) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("com.zenbefen.zenbefen.IService");
            obtain.writeStrongInterface(callback);
            this.remote.transact(2, obtain, obtain2, 0);
            // Rethrows any exception the remote side wrote into the reply.
            obtain2.readException();
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public int getStatus() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("com.zenbefen.zenbefen.IService");
            this.remote.transact(1, obtain, obtain2, 0);
            // The reply holds the exception header, then the status int, and must be read in that
            // order.
            obtain2.readException();
            return obtain2.readInt();
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }
}
