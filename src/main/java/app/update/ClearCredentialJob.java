/*
 * Coroutine body that takes the store's shared lock, reads the state, records the given credential
 * as pending and writes the state back. When the credential matches the active one, it also clears
 * the active entry, turns notifications off and resets the cursor to 0 before the write.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ClearCredentialJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Credentials input;
    public final BlackBoxController holder;

    public ClearCredentialJob(BlackBoxController blackBoxController, Credentials credentials, Continuation continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
        this.input = credentials;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Builds a fresh copy through create, runs it at once and returns Unit whatever the body
        // produced.
        ClearCredentialJob job = (ClearCredentialJob) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ClearCredentialJob(this.holder, this.input, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        BlackBoxStore blackBoxStore = this.holder.store;
        Credentials credential = this.input;
        blackBoxStore.getClass();
        // Read, change and write all sit inside LOCK, so another writer holding the same lock
        // cannot slip a state in between.
        synchronized (BlackBoxStore.LOCK) {
            try {
                BlackBoxState state = blackBoxStore.readState();
                BlackBoxStore.addPending(state, credential);
                if (credential.sameAs(state.current)) {
                    state.current = null;
                    state.notifications = false;
                    state.cursor = 0L;
                }
                blackBoxStore.writeState(state);
            } catch (Exception cause) {
                throw new IllegalStateException("Credential storage unavailable");
            }

            return Unit.INSTANCE;
        }
    }
}
