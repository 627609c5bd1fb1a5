/*
 * Callbacks the remote service delivers: state changes, typed text messages and list updates.
 */
package app.update;

import android.os.IInterface;
import android.os.RemoteException;

public interface ServiceCallback extends IInterface {
    void onStateChanged(int state) throws RemoteException;

    void onMessage(int type, String message);

    void onListUpdated();
}
