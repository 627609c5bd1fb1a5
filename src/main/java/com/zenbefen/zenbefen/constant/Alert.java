package com.zenbefen.zenbefen.constant;

/**
 * A service alert. The ordinal crosses the service binder (IServiceCallback.onMessage), and the
 * name is what the Dart side receives on the alerts stream.
 */
public enum Alert {
    RequestVPNPermission,
    StartService
}
