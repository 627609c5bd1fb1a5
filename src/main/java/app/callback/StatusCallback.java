package app.callback;

import android.os.RemoteException;

import app.service.VpnSessionManager;
import app.update.ServiceCallback;

import com.zenbefen.zenbefen.constant.Status;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Broadcast step that repeats the manager's current status to one bound callback, so clients
 * re-read what depends on the tunnel (the tiles) after the tun descriptor changed.
 */
public final class StatusCallback implements Function1<Object, Unit> {
    public final VpnSessionManager manager;

    public StatusCallback(VpnSessionManager manager) {
        this.manager = manager;
    }

    @Override
    public Unit invoke(Object callback) {
        Status status = manager.stateHolder.getValue();
        try {
            ((ServiceCallback) callback).onStateChanged((status != null ? status : Status.Stopped).ordinal());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return Unit.INSTANCE;
    }
}
