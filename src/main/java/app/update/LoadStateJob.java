/*
 * Coroutine body whose result is the store's active credential; it does the same read as
 * LoadSnapshotJob, through getActiveCredential.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class LoadStateJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BlackBoxController holder;

    public LoadStateJob(BlackBoxController blackBoxController, Continuation continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((LoadStateJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new LoadStateJob(this.holder, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume is rethrown here before the store is touched.
        ResultKt.throwOnFailure(obj);
        // Returns the active credential as the job result without taking LOCK here; invoke always
        // runs a fresh copy made by create.
        return this.holder.store.getActiveCredential();
    }
}
