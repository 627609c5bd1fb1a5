package app.update;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Client-side proxy for IServiceCallback; codes 1, 2 and 4 pick the method and must match the
 * receiving stub.
 */
public final class ServiceCallbackProxy implements ServiceCallback {
    public IBinder remote;

    @Override
    public void onStateChanged(int state) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("com.zenbefen.zenbefen.IServiceCallback");
            obtain.writeInt(state);
            // Flag 0 is a blocking call: the caller waits until the remote callback returns.
            this.remote.transact(1, obtain, obtain2, 0);
            obtain2.readException();
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }

    @Override
    public void onMessage(int type, String message) {
        try {
            Parcel obtain = Parcel.obtain();
            Parcel obtain2 = Parcel.obtain();
            try {
                obtain.writeInterfaceToken("com.zenbefen.zenbefen.IServiceCallback");
                obtain.writeInt(type);
                obtain.writeString(message);
                this.remote.transact(2, obtain, obtain2, 0);
                obtain2.readException();
            } finally {
                obtain2.recycle();
                obtain.recycle();
            }
        } catch (Throwable th) {
            // These methods declare no RemoteException, so a failed transaction escapes as the
            // original checked exception, unwrapped.
            throw sneakyThrow(th);
        }
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public void onListUpdated() {
        try {
            List<String> x = CollectionsKt.emptyList();
            Parcel obtain = Parcel.obtain();
            Parcel obtain2 = Parcel.obtain();
            try {
                obtain.writeInterfaceToken("com.zenbefen.zenbefen.IServiceCallback");
                obtain.writeStringList(x);
                this.remote.transact(4, obtain, obtain2, 0);
                obtain2.readException();
            } finally {
                obtain2.recycle();
                obtain.recycle();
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
