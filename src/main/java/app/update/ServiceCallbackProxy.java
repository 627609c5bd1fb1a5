/*
 * Client-side Binder proxy that turns ServiceCallback calls into Parcel transactions on the remote
 * IBinder, which must be assigned before any call. Each call writes the interface token first and
 * uses transaction code 1, 2 or 4. It then waits for a reply, rethrows any exception recorded in
 * it, and recycles both parcels in finally.
 */
package app.update;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ServiceCallbackProxy implements ServiceCallback {
    public IBinder remote;

    @Override
    public void onStateChanged(int state) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must equal the receiving stub's descriptor, or the call is rejected on
            // that side.
            data.writeInterfaceToken("com.zenbefen.zenbefen.IServiceCallback");
            data.writeInt(state);
            this.remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onMessage(int type, String message) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.zenbefen.zenbefen.IServiceCallback");
                data.writeInt(type);
                data.writeString(message);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable th) {
            // onMessage and onListUpdated do not declare RemoteException, so their failures are
            // rethrown unchecked.
            throw sneakyThrow(th);
        }
    }

    @Override
    public IBinder asBinder() {
        // Returns the wrapped remote binder, not a local object.
        return this.remote;
    }

    @Override
    public void onListUpdated() {
        try {
            // The list sent is always empty.
            List<String> names = CollectionsKt.emptyList();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.zenbefen.zenbefen.IServiceCallback");
                data.writeStringList(names);
                this.remote.transact(4, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
