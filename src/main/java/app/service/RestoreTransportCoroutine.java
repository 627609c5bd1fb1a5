package app.service;

import app.camera.ActionDispatcher;
import app.core.ErrorReporter;
import app.status.Status2;
import com.zenbefen.zenbefen.TransportProbeManager;

public final class RestoreTransportCoroutine extends X3.h_2 implements f4.p_2 {
    public final VpnSessionManager this$0;
    public final long $startGeneration;
    public final g4.r_2 $currentConfig;

    public RestoreTransportCoroutine(VpnSessionManager service, long generation, g4.r_2 configRef, V3.d_2 completion) {
        super(2, completion);
        this.this$0 = service;
        this.$startGeneration = generation;
        this.$currentConfig = configRef;
    }

    /**
     * Runs the body at once and returns the unit value whatever m returns.
     */
    @Override
    public final Object d(Object obj, Object obj2) {
        q4.t_2 scope = (q4.t_2) obj;
        RestoreTransportCoroutine coroutine = (RestoreTransportCoroutine) g((V3.d_2) obj2, scope);
        R3.l_2 unit = R3.l_2.a;
        coroutine.m(unit);
        return unit;
    }

    @Override
    public final V3.d_2 g(V3.d_2 completion, Object obj) {
        return new RestoreTransportCoroutine(this.this$0, this.$startGeneration, this.$currentConfig, completion);
    }

    @Override
    public final Object m(Object it) {
        W3.a_2 suspended = W3.a_2.COROUTINE_SUSPENDED;
        ErrorReporter.throwOnFailure(it);
        ServiceStateHolder serviceStateHolder = this.this$0.startState;
        long generation = this.$startGeneration;
        synchronized (serviceStateHolder) {
            // Skip if this start generation is no longer the current one
            if (!serviceStateHolder.isActiveGeneration(generation)) {
                return R3.l_2.a;
            }
            // Set inside the same lock as the generation check, so startState cannot change
            // between check and write.
            serviceStateHolder.state = ServiceState.RUNNING;
        }
        g4.r_2 configRef = this.$currentConfig;
        Object obj2 = VpnSessionManager.lock;
        VpnSessionManager vpnSessionManager = this.this$0;
        // activeConfig is written under the static lock, the same lock CleanupCoroutine takes to
        // clear it.
        synchronized (obj2) {
            vpnSessionManager.activeConfig = (ActiveOwnedConfig) configRef.Q;
        }
        // Broadcast, Started status and notification come only after the state is RUNNING and the
        // config is stored.
        vpnSessionManager.binder.broadcast(new ActionDispatcher(14));
        vpnSessionManager.stateHolder.l(Status2.Started);
        vpnSessionManager.notifier.show(2131689662, vpnSessionManager.displayName);
        TransportProbeManager.incrementCounter();
        return R3.l_2.a;
    }
}
