/*
 * Coroutine body that turns the stored notifications flag off under the shared lock.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ResetFlagJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BlackBoxController holder;

    public ResetFlagJob(BlackBoxController blackBoxController, Continuation continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Runs a fresh copy from create and returns Unit.
        ResetFlagJob job = (ResetFlagJob) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ResetFlagJob(this.holder, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        BlackBoxStore blackBoxStore = this.holder.store;
        blackBoxStore.getClass();
        // Holding LOCK across the read and write keeps other lock holders from changing the state
        // between them.
        synchronized (BlackBoxStore.LOCK) {
            try {
                BlackBoxState state = blackBoxStore.readState();
                // The write is skipped when the flag is already off, so later calls cost only a
                // read.
                if (state.notifications) {
                    state.notifications = false;
                    blackBoxStore.writeState(state);
                }
            } catch (Exception cause) {
                throw new IllegalStateException("Credential storage unavailable");
            }

            return Unit.INSTANCE;
        }
    }
}
