/*
 * Keeps the suspended state of BoxService.Companion.awaitCleanupForIntent$app_release. When
 * resumed, it records the result, sets the top bit of label, and calls that method again with
 * itself as the continuation.
 */
package app.service;

import com.zenbefen.zenbefen.bg.BoxService;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class AwaitCleanupContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final BoxService.Companion companion;

    public AwaitCleanupContinuation(BoxService.Companion companion, Continuation completion) {
        super(completion);
        this.companion = companion;
    }

    @Override
    public final Object invokeSuspend(Object it) {
        this.result = it;
        this.label |= Integer.MIN_VALUE;
        return this.companion.awaitCleanupForIntent$app_release(null, false, 0L, this);
    }
}
