/*
 * Tears down one VpnSessionManager session in a fixed order. It moves the start state to DESTROYED
 * or IDLE and consumes any pending restart. It then broadcasts the start intent, releases the
 * shared session guard and registry entry, clears the active config, publishes Stopped, and undoes
 * the receiver and foreground notification. Finally it picks one ending: cancel the service scope
 * if closed, restart in place if a restart was pending, or stop the service.
 */
package app.service;

import kotlin.jvm.internal.Intrinsics;

import app.core.SessionGuard;
import app.transport.ServiceSet;
import com.zenbefen.zenbefen.constant.Alert;
import com.zenbefen.zenbefen.constant.Status;
import app.update.DispatchFunction;
import com.zenbefen.zenbefen.BarkSystemControl;
import com.zenbefen.zenbefen.TransportProbeManager;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import java.util.concurrent.CancellationException;
import kotlinx.coroutines.Job;

public final class CleanupCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object L$0;
    public final boolean $dragged;
    public final VpnSessionManager this$0;
    public final Alert $startIntent;
    public final String $tag;

    public CleanupCoroutine(boolean dragged, VpnSessionManager service, Alert startIntent, String tag, Continuation completion) {
        super(2, completion);
        this.$dragged = dragged;
        this.this$0 = service;
        this.$startIntent = startIntent;
        this.$tag = tag;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        CleanupCoroutine coroutine = (CleanupCoroutine) create(scope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        CleanupCoroutine cleanupCoroutine = new CleanupCoroutine(this.$dragged, this.this$0, this.$startIntent, this.$tag, completion);
        // The scope is kept in L$0, though the body does not read it.
        cleanupCoroutine.L$0 = obj;
        return cleanupCoroutine;
    }

    @Override
    public final Object invokeSuspend(Object it) {
        CoroutineScope serviceScope;
        ResultKt.throwOnFailure(it);
        if (this.$dragged) {
            BarkSystemControl.INSTANCE.sessionStopped();
        }
        ServiceStateHolder serviceStateHolder = this.this$0.startState;
        boolean restartPending;
        synchronized (serviceStateHolder) {
            // closed takes priority, so a closed service ends DESTROYED and never restarts.
            // pendingRestart is read and cleared under the same lock, so a restart request is used
            // at most once.
            serviceStateHolder.state = serviceStateHolder.closed ? ServiceState.DESTROYED : ServiceState.IDLE;
            restartPending = serviceStateHolder.pendingRestart && !serviceStateHolder.closed;
            serviceStateHolder.pendingRestart = false;
        }
        Alert startIntent = this.$startIntent;
        if (startIntent != null) {
            this.this$0.binder.broadcast(new DispatchFunction(startIntent, 3, this.$tag));
        }
        SessionGuard session = VpnSessionManager.sessionGuard;
        VpnSessionManager candidate = this.this$0;
        // The guard is cleared only if this manager still owns it. A session that has since taken
        // ownership keeps it.
        synchronized (session) {
            Intrinsics.checkNotNullParameter(candidate, "candidate");
            if (((VpnSessionManager) session.owner) == candidate) {
                session.owner = null;
            }
        }
        ServiceSet registry = VpnSessionManager.activeServices;
        VpnSessionManager owner = this.this$0;
        synchronized (registry) {
            Intrinsics.checkNotNullParameter(owner, "owner");
            registry.items.remove(owner);
        }
        synchronized (VpnSessionManager.lock) {
            // Cleared under VpnSessionManager.lock, the same lock SessionStartedCoroutine holds
            // when it sets activeConfig.
            this.this$0.activeConfig = null;
        }
        this.this$0.stateHolder.setValue(Status.Stopped);
        TransportProbeManager.incrementCounter();
        VpnSessionManager manager = this.this$0;
        // A failure to unregister is caught and dropped, and the flag is cleared anyway, so the
        // remaining teardown still runs. StopServiceCoroutine may already have done this when the
        // service was closed.
        if (manager.receiverRegistered) {
            try {
                manager.service.unregisterReceiver(manager.closeReceiver);
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
            manager.receiverRegistered = false;
        }
        // Closing the notifier follows the same rule: errors are swallowed and the flag is reset
        // regardless.
        if (manager.foregroundStarted) {
            try {
                manager.notifier.close();
            } catch (Throwable th2) {
                ResultKt.createFailure(th2);
            }
            manager.foregroundStarted = false;
        }
        serviceStateHolder = this.this$0.startState;
        boolean closed;
        // closed is read again after teardown, so a close that arrived meanwhile picks the cancel
        // branch even if a restart was pending.
        synchronized (serviceStateHolder) {
            closed = serviceStateHolder.closed;
        }
        if (closed) {
            serviceScope = this.this$0.serviceScope;
            Job job = serviceScope.getCoroutineContext().get(Job.Key);
            if (job == null) {
                // A scope with no Job in its context cannot be cancelled, so this throws instead
                // of silently leaving work running.
                throw new IllegalStateException("Scope cannot be cancelled because it does not have a job: " + serviceScope);
            }
            job.cancel((CancellationException) null);
        } else if (restartPending) {
            // Restarts in place by calling handleStartCommand with no intent; the returned value
            // is ignored.
            this.this$0.handleStartCommand(null);
        } else {
            // Reached only when the service is not closed and no restart was pending.
            this.this$0.service.stopSelf();
        }
        return Unit.INSTANCE;
    }
}
