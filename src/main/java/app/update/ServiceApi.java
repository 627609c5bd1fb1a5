/*
 * Binder interface of the remote service: callback registration and a status query. Each call may
 * throw RemoteException if the binder fails.
 */
package app.update;

import android.os.IInterface;
import android.os.RemoteException;

public interface ServiceApi extends IInterface {
    void registerCallback(ServiceCallback serviceCallback) throws RemoteException;

    void unregisterCallback(ServiceCallback serviceCallback) throws RemoteException;

    int getStatus() throws RemoteException;
}
