/*
 * Marks a session as running once its start completes, but only if the start generation is still
 * current. If so, it sets the RUNNING state, publishes the config held in the shared reference,
 * broadcasts, reports Started, shows the connected notification and bumps the probe counter.
 */
package app.service;

import app.camera.ActionDispatcher;
import com.zenbefen.zenbefen.R;
import com.zenbefen.zenbefen.constant.Status;
import com.zenbefen.zenbefen.TransportProbeManager;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.internal.Ref;

public final class SessionStartedCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VpnSessionManager this$0;
    public final long $startGeneration;
    public final Ref.ObjectRef $currentConfig;

    public SessionStartedCoroutine(VpnSessionManager service, long generation, Ref.ObjectRef configRef, Continuation completion) {
        super(2, completion);
        this.this$0 = service;
        this.$startGeneration = generation;
        this.$currentConfig = configRef;
    }

    /**
     * Runs the body at once and returns the unit value whatever invokeSuspend returns.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        SessionStartedCoroutine coroutine = (SessionStartedCoroutine) create(scope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        // Unlike the other coroutines here, the scope argument is not stored.
        return new SessionStartedCoroutine(this.this$0, this.$startGeneration, this.$currentConfig, completion);
    }

    @Override
    public final Object invokeSuspend(Object it) {
        ResultKt.throwOnFailure(it);
        ServiceStateHolder serviceStateHolder = this.this$0.startState;
        long generation = this.$startGeneration;
        synchronized (serviceStateHolder) {
            // Skip if this start generation is no longer the current one
            if (!serviceStateHolder.isActiveGeneration(generation)) {
                // For a stale generation, nothing after this point happens: state, active config,
                // broadcast, status and notification are all left untouched.
                return Unit.INSTANCE;
            }
            serviceStateHolder.state = ServiceState.RUNNING;
        }
        VpnSessionManager vpnSessionManager = this.this$0;
        synchronized (VpnSessionManager.lock) {
            // element is read when the body runs, not when the coroutine was built, so the value
            // last stored in the shared reference is the one published.
            vpnSessionManager.activeConfig = (ActiveOwnedConfig) this.$currentConfig.element;
        }
        vpnSessionManager.binder.broadcast(new ActionDispatcher(14));
        vpnSessionManager.stateHolder.setValue(Status.Started);
        // The notification shows the connected string together with the manager's displayName.
        vpnSessionManager.notifier.show(R.string.vpn_status_connected, vpnSessionManager.displayName);
        TransportProbeManager.incrementCounter();
        return Unit.INSTANCE;
    }
}
