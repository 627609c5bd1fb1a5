/*
 * Observes the service Status and forwards each new value, as the enum's ordinal, to the callbacks
 * that binder.broadcast reaches.
 */
package app.observer;

import androidx.lifecycle.Observer;

import app.update.ServiceCallback;

import com.zenbefen.zenbefen.bg.ServiceBinder;
import com.zenbefen.zenbefen.constant.Status;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Follows the service status for a ServiceBinder: each change is broadcast to the bound callbacks
 * as onStateChanged(status ordinal).
 */
public final class StatusListener implements Observer<Status> {
    public final ServiceBinder binder;

    public StatusListener(ServiceBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onChanged(Status status) {
        // Only the ordinal crosses the binder, and receivers map it back through Status.values(),
        // so reordering the enum changes the codes.
        final int ordinal = status.ordinal();
        binder.broadcast(new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object callback) {
                try {
                    ((ServiceCallback) callback).onStateChanged(ordinal);
                } catch (android.os.RemoteException e) {
                    // Function1.invoke cannot throw a checked exception, so a failed remote call
                    // is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
                return Unit.INSTANCE;
            }
        });
    }
}
