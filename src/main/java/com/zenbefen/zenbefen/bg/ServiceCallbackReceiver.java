/*
 * Client-side receiver of service callbacks. Under the ServiceClient's monitor, each state or
 * message callback is checked against the connection and binding it was created for, and dropped
 * if either has been replaced. Valid ints are mapped back to Status or Alert values and passed to
 * the client's listener, with Status first converted by StatusConverter. List updates are ignored.
 */
package com.zenbefen.zenbefen.bg;

import app.core.StatusConverter;

import app.service.ServiceClient;
import app.service.VpnServiceConnection;

import app.update.ServiceApi;

import com.zenbefen.zenbefen.IServiceCallbackStub;

import com.zenbefen.zenbefen.constant.Alert;
import com.zenbefen.zenbefen.constant.Status;

import kotlin.collections.ArraysKt;

public final class ServiceCallbackReceiver extends IServiceCallbackStub {

    public final ServiceClient controller;

    public final VpnServiceConnection connection;

    public final ServiceApi binding;

    public ServiceCallbackReceiver(ServiceClient controller, VpnServiceConnection connection, ServiceApi binding) {
        this.controller = controller;
        this.connection = connection;
        this.binding = binding;
        // Lets a service running in the same process call this object directly through its
        // descriptor.
        attachInterface(this, "com.zenbefen.zenbefen.IServiceCallback");
    }

    @Override
    public void onStateChanged(int status) {
        ServiceClient controller = this.controller;
        VpnServiceConnection connection = this.connection;
        ServiceApi binding = this.binding;
        // Other code synchronized on the controller cannot swap its connection between this check
        // and the listener call.
        synchronized (controller) {
            // Ignore callbacks that belong to a connection which has since been replaced.
            if (controller.connection != connection || connection.service != binding) {
                return;
            }
            // The raw int is a Status ordinal; a null result is dropped without notifying the
            // listener.
            Status value = (Status) ArraysKt.getOrNull(Status.values(), status);
            // An out-of-range int such as -1 or Status.values().length makes getOrNull return null
            // instead of throwing.
            if (value != null) {
                controller.listener.onStateChanged(StatusConverter.convert(value));
            }
        }
    }

    @Override
    public void onMessage(int type, String message) {
        ServiceClient controller = this.controller;
        VpnServiceConnection connection = this.connection;
        ServiceApi binding = this.binding;
        synchronized (controller) {
            if (controller.connection != connection || connection.service != binding) {
                return;
            }
            // The raw int is an Alert ordinal, so both processes must share that enum order.
            Alert code = (Alert) ArraysKt.getOrNull(Alert.values(), type);
            // The message text is forwarded unchanged alongside the decoded code.
            if (code != null) {
                controller.listener.onError(code, message);
            }
        }
    }

    /**
     * This receiver takes no action on list updates.
     */
    @Override
    public void onListUpdated() {
    }
}
