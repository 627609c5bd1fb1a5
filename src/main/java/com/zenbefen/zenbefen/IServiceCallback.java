package com.zenbefen.zenbefen;

import app.update.ServiceCallback;

/**
 * The client callback's binder interface, descriptor "com.zenbefen.zenbefen.IServiceCallback". Its
 * methods are declared by ServiceCallback; IServiceCallbackStub is the receiving side and
 * ServiceCallbackProxy the sending side.
 */
public interface IServiceCallback extends ServiceCallback {
}
