/*
 * Declares a DNS transport that takes raw message bytes or a network and domain lookup, with a
 * per-call ExchangeContext.
 */
package com.zenbefen.core.libbox;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface LocalDNSTransport {
    void exchange(ExchangeContext exchangeContext, byte[] message) throws InterruptedException;

    void lookup(ExchangeContext exchangeContext, String network, String domain) throws InterruptedException, ExecutionException, TimeoutException;

    boolean raw();
}
