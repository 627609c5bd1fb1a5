// Stand-in for libbox's ExchangeContext (VPN core AAR, not served by any registry): one DNS question
// the core hands to the platform's LocalDNSTransport. The transport answers through it once; the
// core waits for that answer and may cancel the question, which runs the transport's onCancel hooks.
package com.zenbefen.core.libbox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ExchangeContext {
    private final CountDownLatch answered = new CountDownLatch(1);
    private final List<Func> cancelHooks = new ArrayList<>();
    private boolean cancelled;
    private volatile byte[] rawAnswer;
    private volatile String addresses;
    private volatile int errorCode = -1;
    private volatile int errno = -1;

    public ExchangeContext() {
    }

    /** A whole DNS response message. */
    public void rawSuccess(byte[] answer) {
        this.rawAnswer = answer;
        answered.countDown();
    }

    /** The addresses found, one a line. */
    public void success(String addresses) {
        this.addresses = addresses;
        answered.countDown();
    }

    /** A DNS response code (RCODE) other than success. */
    public void errorCode(int code) {
        this.errorCode = code;
        answered.countDown();
    }

    /** An errno from the platform resolver. */
    public void errnoCode(int code) {
        this.errno = code;
        answered.countDown();
    }

    /** Registers what to run when the core gives up on this question. */
    public void onCancel(Func hook) {
        boolean runNow;
        synchronized (this) {
            runNow = cancelled;
            if (!runNow) {
                cancelHooks.add(hook);
            }
        }
        if (runNow) {
            hook.invoke();
        }
    }

    /** The core gives up on this question. */
    public void cancel() {
        List<Func> hooks;
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            hooks = new ArrayList<>(cancelHooks);
            cancelHooks.clear();
        }
        for (Func hook : hooks) {
            hook.invoke();
        }
    }

    /** Waits for the answer; false when none came in time. */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return answered.await(timeout, unit);
    }

    public byte[] getRawAnswer() {
        return rawAnswer;
    }

    public String getAddresses() {
        return addresses;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getErrno() {
        return errno;
    }
}
