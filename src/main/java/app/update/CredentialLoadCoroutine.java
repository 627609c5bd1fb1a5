/*
 * Reads the current credentials as a coroutine body for the owning controller, taking them from
 * the controller's store while holding the store's shared lock. invoke builds a new instance
 * through create and runs it at once, and any read error surfaces as an IllegalStateException with
 * a fixed message.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;


public final class CredentialLoadCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final BlackBoxController owner;

    public CredentialLoadCoroutine(BlackBoxController owner, Continuation completion) {
        super(2, completion);
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope _scope = (CoroutineScope) scope;
        // Each call runs a fresh instance built by create.
        return ((CredentialLoadCoroutine) create(_scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object object, Continuation completion) {
        return new CredentialLoadCoroutine(this.owner, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {

        // If the coroutine was resumed with a failure, this rethrows it before any storage access.
        ResultKt.throwOnFailure(result);

        BlackBoxStore store = this.owner.store;
        Credentials credentials;

        // Holding BlackBoxStore.LOCK keeps this read from overlapping other holders of the same
        // lock.
        synchronized (BlackBoxStore.LOCK) {
            try {
                credentials = store.readState().current;
            } catch (Exception e) {
                // Every exception from readState is replaced by this one, so callers see only this
                // message and not the underlying cause.
                throw new IllegalStateException("Credential storage unavailable");
            }
        }

        return credentials;
    }
}
