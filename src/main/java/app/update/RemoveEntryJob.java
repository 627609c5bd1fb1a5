/*
 * Coroutine body that, under the store's shared lock, drops every pending entry matched by a Block
 * of kind 3 built from the credential, then writes the state back. It leaves the active
 * credential, notifications and cursor untouched.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import app.common.Block;

public final class RemoveEntryJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Credentials input;
    public final BlackBoxController holder;

    public RemoveEntryJob(BlackBoxController blackBoxController, Credentials credentials, Continuation continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
        this.input = credentials;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // The body's value is discarded and Unit returned, as the removal has no result to report.
        RemoveEntryJob job = (RemoveEntryJob) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new RemoveEntryJob(this.holder, this.input, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        BlackBoxStore blackBoxStore = this.holder.store;
        Credentials credential = this.input;
        blackBoxStore.getClass();
        synchronized (BlackBoxStore.LOCK) {
            try {
                BlackBoxState state = blackBoxStore.readState();
                Block block = new Block(3, credential);
                // removeAll drops every match, so duplicate pending entries all go at once; the
                // state is written back even when nothing matched.
                CollectionsKt.removeAll(state.pending, block);
                blackBoxStore.writeState(state);
            } catch (Exception cause) {
                throw new IllegalStateException("Credential storage unavailable");
            }

            return Unit.INSTANCE;
        }
    }
}
