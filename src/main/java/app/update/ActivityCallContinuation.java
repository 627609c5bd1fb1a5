/*
 * Continuation frame that lets MainActivity.startService resume after it suspends, keeping the
 * activity, the pending request, the result and a state label between calls.
 */
package app.update;

import com.zenbefen.zenbefen.MainActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import platform.StartConflictException;

public final class ActivityCallContinuation extends ContinuationImpl {
    public MainActivity activity;
    public PendingServiceStart request;
    public Object result;
    public int label;
    public final MainActivity mainActivity;

    public ActivityCallContinuation(MainActivity mainActivity, Continuation completion) {
        super(completion);
        this.mainActivity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws StartConflictException {
        this.result = obj;
        // Setting the sign bit marks the label as a resume, and startService is then re-entered
        // with this frame in place of fresh arguments.
        this.label |= Integer.MIN_VALUE;
        return this.mainActivity.startService(null, null, this);
    }
}
