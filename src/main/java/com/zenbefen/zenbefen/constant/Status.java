package com.zenbefen.zenbefen.constant;

/**
 * The VPN service status. The ordinal crosses the service binder (IService.getStatus and
 * IServiceCallback.onStateChanged), so both processes share this order.
 */
public enum Status {
    Stopped,
    Starting,
    Started,
    Stopping
}
