/*
 * Coroutine body that calls setNotificationsIfCurrent on the store with the given credential and
 * true, and returns that call's result as the job result.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ReadEntryJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Credentials input;
    public final BlackBoxController holder;

    public ReadEntryJob(BlackBoxController blackBoxController, Credentials credentials, Continuation continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
        this.input = credentials;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Runs a fresh copy from create and passes its result back to the caller.
        return ((ReadEntryJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ReadEntryJob(this.holder, this.input, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // Credential and flag go straight to the store; this job adds no lock or check of its own.
        return this.holder.store.setNotificationsIfCurrent(this.input, true);
    }
}
