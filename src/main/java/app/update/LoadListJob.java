/*
 * Coroutine body that gets the store's credential list by running a CredentialTask of kind 0
 * through BlackBoxStore.runLocked and returns it as the job result.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import java.util.List;

public final class LoadListJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BlackBoxController holder;

    public LoadListJob(BlackBoxController blackBoxController, Continuation continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Runs a fresh copy from create and returns its result directly, so the list comes back
        // from invoke.
        return ((LoadListJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new LoadListJob(this.holder, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        BlackBoxStore blackBoxStore = this.holder.store;
        blackBoxStore.getClass();
        // The cast fails with ClassCastException if runLocked returns anything other than a List;
        // null passes through.
        return (List) BlackBoxStore.runLocked(new CredentialTask(blackBoxStore, 0));
    }
}
