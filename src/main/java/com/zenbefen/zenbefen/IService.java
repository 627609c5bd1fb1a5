package com.zenbefen.zenbefen;

import app.update.ServiceApi;

/**
 * The VPN service's binder interface, descriptor "com.zenbefen.zenbefen.IService". Its methods are
 * declared by ServiceApi; IServiceStub is the service side and ServiceProxy the client side.
 */
public interface IService extends ServiceApi {
}
