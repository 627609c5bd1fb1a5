/*
 * Keeps at most one service binding in the connection field, guarded by this object's monitor,
 * which VpnServiceConnection callbacks also lock. bind creates the connection and binds it, unbind
 * releases and clears it, and rebind chains the two. currentState and isBound read the bound
 * interface, and currentState falls back to Stopped.
 */
package app.service;

import app.core.StatusConverter;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.RemoteException;

import app.update.AppPreferences;
import app.update.ServiceApi;

import com.zenbefen.zenbefen.bg.ProxyService;
import com.zenbefen.zenbefen.bg.VPNService;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import com.zenbefen.zenbefen.constant.Status;

/*
Binds to the VPN or proxy service selected in the preferences and reports its status.
 */
public final class ServiceClient {
    public final ContextWrapper context;
    public final ServiceListener listener;
    /**
     * Always true, so connections register and unregister their status callback with the service.
     */
    public final boolean registersCallback = true;
    public VpnServiceConnection connection;

    public ServiceClient(ContextWrapper context, ServiceListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public synchronized void bind() {
        String serviceMode;
        // If a binding already exists or is pending, a second call does nothing.
        if (this.connection != null) {
            return;
        }
        VpnServiceConnection connection = new VpnServiceConnection(this);
        // The field is set before bindService, so callbacks that compare owner.connection with
        // their own connection already see this one.
        this.connection = connection;
        try {
            serviceMode = AppPreferences.getPreferences().getString("flutter.service-mode", "vpn");
            Intrinsics.checkNotNull(serviceMode);
            // Any mode string other than "vpn" selects ProxyService.
            Intent action = new Intent(this.context, serviceMode.equals("vpn") ? VPNService.class : ProxyService.class).setAction("com.zenbefen.app.SERVICE");
            if (!this.context.bindService(action, connection, Context.BIND_AUTO_CREATE)) {
                throw new IllegalStateException("VPN service binding rejected");
            }
        } catch (Exception e) {
            // Only if the field still holds this attempt, it is unbound (which resets the field and
            // releases what the platform may have registered), and the exception is rethrown, so
            // bind() can be retried later.
            if (this.connection == connection) {
                unbind();
            }
            throw e;
        }
    }

    public synchronized void unbind() {
        VpnServiceConnection connection = this.connection;
        if (connection == null) {
            return;
        }
        // The field is cleared first, so later callbacks from the old connection fail their
        // owner.connection check and return.
        this.connection = null;
        connection.release();
        // An IllegalArgumentException, which unbindService throws when the connection is not
        // registered, is swallowed.
        try {
            this.context.unbindService(connection);
        } catch (IllegalArgumentException unused) {
        }
    }

    public synchronized void rebind() {
        unbind();
        bind();
    }

    public synchronized Status currentState() {
        try {
            ServiceApi iService;
            VpnServiceConnection connection = this.connection;
            // With no connected service, or on a RemoteException, the result is Stopped passed
            // through StatusConverter.
            if (connection != null && (iService = connection.service) != null) {
                // A status code outside Status's range gives null and falls through to Stopped.
                Status fromCode = ArraysKt.getOrNull(Status.values(), iService.getStatus());
                if (fromCode != null) {
                    Status status = StatusConverter.convert(fromCode);
                    if (status != null) {
                        return status;
                    }
                }
            }
        } catch (RemoteException unused) {
        }
        return StatusConverter.convert(Status.Stopped);
    }

    /**
     * True only after onServiceConnected has stored a service, not while a bind is still pending.
     */
    public synchronized boolean isBound() {
        VpnServiceConnection connection = this.connection;
        return (connection != null ? connection.service : null) != null;
    }
}
