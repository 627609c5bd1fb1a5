package app.service;

import app.core.ErrorReporter;
import app.core.ValueHolder;
import app.session.OwnerRegistry;
import app.status.StartIntent;
import app.status.Status2;
import app.update.DispatchFunction;
import com.zenbefen.zenbefen.BarkSystemControl;
import com.zenbefen.zenbefen.TransportProbeManager;

/**
 * Tears the session down in order: state, broadcast, guard, registry, config, status, receiver,
 * notification, then scope, restart or stop.
 */
public final class CleanupCoroutine extends X3.h_2 implements f4.p_2 {
    public Object L$0;
    public final boolean $dragged;
    public final VpnSessionManager this$0;
    public final StartIntent $startIntent;
    public final String $tag;

    public CleanupCoroutine(boolean dragged, VpnSessionManager service, StartIntent startIntent, String str, V3.d_2 completion) {
        super(2, completion);
        this.$dragged = dragged;
        this.this$0 = service;
        this.$startIntent = startIntent;
        this.$tag = str;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        q4.t_2 scope = (q4.t_2) obj;
        CleanupCoroutine coroutine = (CleanupCoroutine) g((V3.d_2) obj2, scope);
        R3.l_2 unit = R3.l_2.a;
        coroutine.m(unit);
        return unit;
    }

    @Override
    public final V3.d_2 g(V3.d_2 completion, Object obj) {
        CleanupCoroutine cleanupCoroutine = new CleanupCoroutine(this.$dragged, this.this$0, this.$startIntent, this.$tag, completion);
        cleanupCoroutine.L$0 = obj;
        return cleanupCoroutine;
    }

    @Override
    public final Object m(Object it) {
        v4.d_2 serviceScope;
        W3.a_2 suspended = W3.a_2.COROUTINE_SUSPENDED;
        ErrorReporter.throwOnFailure(it);
        q4.t_2 scope = (q4.t_2) this.L$0;
        if (this.$dragged) {
            BarkSystemControl.INSTANCE.sessionStopped();
        }
        ServiceStateHolder serviceStateHolder = this.this$0.startState;
        boolean restartPending;
        synchronized (serviceStateHolder) {
            serviceStateHolder.state = serviceStateHolder.closed ? ServiceState.DESTROYED : ServiceState.IDLE;
            // A pending restart is consumed once here and dropped entirely if the service is
            // closed.
            restartPending = serviceStateHolder.pendingRestart && !serviceStateHolder.closed;
            serviceStateHolder.pendingRestart = false;
        }
        StartIntent startIntent = this.$startIntent;
        if (startIntent != null) {
            this.this$0.binder.broadcast(new DispatchFunction(startIntent, 3, this.$tag));
        }
        ValueHolder session = VpnSessionManager.sessionGuard;
        VpnSessionManager candidate = this.this$0;
        synchronized (session) {
            g4.i.e(candidate, "candidate");
            // Cleared only while the guard still points at this instance, so a newer manager keeps
            // its hold.
            if (((VpnSessionManager) session.value) == candidate) {
                session.value = null;
            }
        }
        OwnerRegistry registry = VpnSessionManager.activeServices;
        VpnSessionManager owner = this.this$0;
        synchronized (registry) {
            g4.i.e(owner, "owner");
            registry.owners.remove(owner);
        }
        Object obj2 = VpnSessionManager.lock;
        VpnSessionManager vpnSessionManager = this.this$0;
        synchronized (obj2) {
            vpnSessionManager.activeConfig = null;
        }
        // Stopped is published only after the guard, registry and config are cleared.
        this.this$0.stateHolder.l(Status2.Stopped);
        TransportProbeManager.incrementCounter();
        VpnSessionManager vpnSessionManager2 = this.this$0;
        // StopServiceCoroutine may already have unregistered; the flag prevents a second attempt.
        if (vpnSessionManager2.receiverRegistered) {
            try {
                vpnSessionManager2.service.unregisterReceiver(vpnSessionManager2.closeReceiver);
            } catch (Throwable th) {
                ErrorReporter.createFailure(th);
            }
            vpnSessionManager2.receiverRegistered = false;
        }
        VpnSessionManager vpnSessionManager3 = this.this$0;
        if (vpnSessionManager3.foregroundStarted) {
            try {
                vpnSessionManager3.notifier.close();
            } catch (Throwable th2) {
                ErrorReporter.createFailure(th2);
            }
            vpnSessionManager3.foregroundStarted = false;
        }
        serviceStateHolder = this.this$0.startState;
        boolean closed;
        // closed is read again rather than reused, so a close arriving during cleanup still wins
        // over a pending restart.
        synchronized (serviceStateHolder) {
            closed = serviceStateHolder.closed;
        }
        if (closed) {
            serviceScope = this.this$0.serviceScope;
            q4.X_2 job = (q4.X_2) serviceScope.Q.t(q4.s_2.R);
            if (job == null) {
                // Cancelling requires the scope to carry a job; without one this throws instead of
                // silently continuing.
                throw new IllegalStateException(("Scope cannot be cancelled because it does not have a job: " + serviceScope).toString());
            }
            job.c(null);
        } else if (restartPending) {
            // Restarts in place by calling handleStartCommand with no intent; the returned value
            // is boxed and then ignored.
            Integer num = new Integer(this.this$0.handleStartCommand(null));
        } else {
            // Reached only when neither closed nor a restart is pending.
            this.this$0.service.stopSelf();
        }
        return R3.l_2.a;
    }
}
