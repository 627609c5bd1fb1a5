/*
 * Client-side Binder proxy for ServiceApi over the remote IBinder, which must be set before use.
 * registerCallback is sent one-way on transaction 3 with no reply parcel. unregisterCallback (2)
 * and getStatus (1) block for a reply and rethrow any exception it carries.
 */
package app.update;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ServiceProxy implements ServiceApi {
    public IBinder remote;

    @Override
    public void registerCallback(ServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.zenbefen.zenbefen.IService");
            // Sends the callback's binder so the service can call it back across processes.
            data.writeStrongInterface(callback);
            // FLAG_ONEWAY: the call returns without waiting and has no reply, so remote failures
            // are not seen here.
            this.remote.transact(3, data, (Parcel) null, IBinder.FLAG_ONEWAY);
        } finally {
            // Only the request parcel needs recycling, because one-way calls have no reply.
            data.recycle();
        }
    }

    @Override
    public void unregisterCallback(ServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.zenbefen.zenbefen.IService");
            data.writeStrongInterface(callback);
            this.remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public int getStatus() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.zenbefen.zenbefen.IService");
            this.remote.transact(1, data, reply, 0);
            // readException must come before readInt because the reply starts with the exception
            // header.
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
