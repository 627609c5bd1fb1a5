/*
 * Coroutine body whose result is the store's active credential from getActiveCredential.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class LoadSnapshotJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BlackBoxController holder;

    public LoadSnapshotJob(BlackBoxController blackBoxController, Continuation continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Runs a fresh copy from create with Unit as the resumed value and returns whatever
        // invokeSuspend returns.
        return ((LoadSnapshotJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new LoadSnapshotJob(this.holder, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // throwOnFailure rethrows if the coroutine resumed with a failure, so the store is read
        // only after a successful resume.
        ResultKt.throwOnFailure(obj);
        return this.holder.store.getActiveCredential();
    }
}
