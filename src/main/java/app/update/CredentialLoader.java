/*
 * Coroutine body that reads the owner's stored credentials and returns them as a map, or null when
 * none are stored. invoke builds a fresh instance bound to the same owner through create and runs
 * it at once. The read happens under BlackBoxStore.LOCK, and any read failure becomes an
 * IllegalStateException with a fixed message.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class CredentialLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BlackBoxController owner;

    public CredentialLoader(BlackBoxController owner, Continuation continuation) {
        super(2, continuation);
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((CredentialLoader) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new CredentialLoader(this.owner, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume value is rethrown here, before any storage access.
        ResultKt.throwOnFailure(obj);
        BlackBoxStore blackBoxStore = this.owner.store;
        Credentials credentials;
        synchronized (BlackBoxStore.LOCK) {
            try {
                credentials = blackBoxStore.readState().current;
            } catch (Exception e) {
                throw new IllegalStateException("Credential storage unavailable");
            }
        }
        if (credentials != null) {
            return credentials.toMap();
        }
        return null;
    }
}
