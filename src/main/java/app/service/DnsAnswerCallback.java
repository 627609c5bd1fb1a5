/*
 * Bridges Android DnsResolver callbacks to an ExchangeContext. A successful answer becomes either
 * raw reply bytes or a newline-joined address string. A failure becomes an rcode, an errno or an
 * exception, and then the waiting caller is released. The mode, fixed at construction, decides
 * both how the answer is cast and what kind of object target is.
 */
package app.service;

import android.net.DnsResolver;
import android.system.ErrnoException;

import com.zenbefen.core.libbox.ExchangeContext;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

/**
 * Passes a DnsResolver answer or error to an ExchangeContext, then signals target. Modes 0 and 1
 * resume the continuation in target, while mode 2 completes a CompletableFuture.
 */
public final class DnsAnswerCallback implements DnsResolver.Callback {
    /**
     * Holds a Continuation in modes 0 and 1 and a CompletableFuture in mode 2; every use casts it
     * by mode, so the object passed in must match the mode chosen.
     */
    public final Object target;
    public final ExchangeContext context;
    public final int mode;

    /**
     * The mode is stored as given, and onAnswer sends every value other than 0 and 1 down the
     * future path; callers of this constructor must therefore pass 0 for byte answers or 1 for
     * address answers.
     */
    public DnsAnswerCallback(ExchangeContext exchangeContext, Continuation continuation, int mode) {
        this.mode = mode;
        this.context = exchangeContext;
        this.target = continuation;
    }

    /**
     * Fixes the mode at 2, so answers are address collections and the outcome is signalled through
     * the future.
     */
    public DnsAnswerCallback(CompletableFuture future, ExchangeContext exchangeContext) {
        this.mode = 2;
        this.target = future;
        this.context = exchangeContext;
    }

    @Override
    public void onAnswer(Object answer, int code) {
        // Mode 0 expects the byte[] of a raw query; mode 1 and every other mode expect a
        // Collection of InetAddress.
        switch (mode) {
            case 0:
                byte[] answerBytes = (byte[]) answer;
                Intrinsics.checkNotNullParameter(answerBytes, "answer");
                // An rcode of 0 (NOERROR) delivers the reply bytes, and any other rcode, such as 3
                // for NXDOMAIN, goes to errorCode without them; in both cases the continuation is
                // then resumed with Unit.
                if (code == 0) {
                    this.context.rawSuccess(answerBytes);
                } else {
                    this.context.errorCode(code);
                }

                ((Continuation) target).resumeWith(Unit.INSTANCE);
                break;
            case 1:
                Collection<InetAddress> answerInet = (Collection<InetAddress>) answer;
                Intrinsics.checkNotNullParameter(answerInet, "answer");
                if (code == 0) {
                    // Null addresses and null host strings are skipped, so only formatted
                    // addresses are joined.
                    ArrayList hosts = new ArrayList();
                    for (InetAddress inetAddress : answerInet) {
                        String host = inetAddress != null ? inetAddress.getHostAddress() : null;
                        if (host != null) {
                            hosts.add(host);
                        }
                    }
                    this.context.success(CollectionsKt.joinToString(hosts, "\n", "", "", -1, "...", null));
                } else {
                    this.context.errorCode(code);
                }

                ((Continuation) target).resumeWith(Unit.INSTANCE);
                break;
            default:
                Collection<InetAddress> answerCollection = (Collection<InetAddress>) answer;
                Intrinsics.checkNotNullParameter(answerCollection, "answer");
                // If the future is already done (completed, failed or cancelled), the answer is
                // ignored entirely and neither the context nor the future is touched.
                if (!((CompletableFuture) this.target).isDone()) {
                    if (code == 0) {
                        ArrayList hosts = new ArrayList();
                        for (InetAddress inetAddress : answerCollection) {
                            String host = inetAddress.getHostAddress();
                            if (host != null) {
                                hosts.add(host);
                            }
                        }
                        this.context.success(CollectionsKt.joinToString(hosts, "\n", "", "", -1, "...", null));
                    } else {
                        this.context.errorCode(code);
                    }

                    ((CompletableFuture) this.target).complete(Unit.INSTANCE);
                }

                break;
        }
    }

    @Override
    public void onError(DnsResolver.DnsException dnsException) {
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(dnsException, "error");
                Throwable cause = dnsException.getCause();
                // An ErrnoException cause is reported as an errno on the context, and the caller
                // is signalled normally. Any other cause is passed to resumeWith as a failure.
                if (cause instanceof ErrnoException) {
                    this.context.errnoCode(((ErrnoException) cause).errno);
                    ((Continuation) target).resumeWith(Unit.INSTANCE);
                } else {
                    Continuation continuation = (Continuation) target;
                    try {
                        // An IllegalStateException thrown by resumeWith is ignored rather than propagated
                        // out of the resolver callback.
                        continuation.resumeWith(ResultKt.createFailure(dnsException));
                    } catch (IllegalStateException unused) {
                    }
                }

                break;
            case 1:
                // Handled the same way as mode 0: an errno cause is recorded and the caller
                // resumed normally, and any other cause resumes it with the exception.
                Intrinsics.checkNotNullParameter(dnsException, "error");
                Throwable cause2 = dnsException.getCause();
                if (cause2 instanceof ErrnoException) {
                    this.context.errnoCode(((ErrnoException) cause2).errno);
                    ((Continuation) target).resumeWith(Unit.INSTANCE);
                } else {
                    Continuation continuation = (Continuation) target;
                    try {
                        continuation.resumeWith(ResultKt.createFailure(dnsException));
                    } catch (IllegalStateException unused3) {
                    }
                }

                break;
            default:
                // Mode 2 hands the exception to the future and leaves the context untouched;
                // completeExceptionally on a future that is already done has no effect.
                Intrinsics.checkNotNullParameter(dnsException, "error");
                ((CompletableFuture) this.target).completeExceptionally(dnsException);
                break;
        }
    }
}
