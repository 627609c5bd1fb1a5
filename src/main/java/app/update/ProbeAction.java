/*
 * Zero-argument function object with two forms, picked by the constructor used and stored in kind.
 * The AtomicBoolean/Active/TransportPreference constructor sets kind 0, and invoke passes those
 * three values to TransportProbeManager.isTargetCurrent. The other constructor sets kind 1, and
 * invoke passes the producer, probe path and owned config to VpnSessionManager.verifyStoredConfig.
 * The three untyped fields hold the arguments in call order.
 */
package app.update;

import app.service.ActiveOwnedConfig;
import app.service.VpnSessionManager;

import com.zenbefen.zenbefen.TransportProbeManager;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class ProbeAction extends FunctionReferenceImpl implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ProbeAction(Function0 producer, ProbePath path, VpnSessionManager sessionManager, ActiveOwnedConfig activeOwnedConfig) {
        // The super call records only function-reference metadata: arity 0, a name and a signature
        // string. invoke reads none of it.
        super(0, Intrinsics.Kotlin.class, "targetAllowed", "replaceTransport$targetAllowed(Lkotlin/jvm/functions/Function0;Lcom/zenbefen/zenbefen/BarkConnectedTransportProbe$Path;Lcom/zenbefen/zenbefen/bg/BoxService;Lcom/zenbefen/zenbefen/bg/BoxService$ActiveOwnedConfig;)Z", 0);
        this.kind = 1;
        this.first = producer;
        this.second = path;
        this.third = activeOwnedConfig;
    }

    @Override
    public final Object invoke() {
        // Each cast must match what that kind's constructor stored. For kind 0, first is the
        // AtomicBoolean, second the Active and third the TransportPreference; a mismatch fails
        // with ClassCastException.
        switch (this.kind) {
            case 0:
                Active active = (Active)this.second;
                TransportPreference preference = (TransportPreference)this.third;
                return TransportProbeManager.isTargetCurrent((AtomicBoolean)this.first, active, preference);
            default:
                ActiveOwnedConfig config = (ActiveOwnedConfig)this.third;
                // For kind 1, first is the producer function, second the ProbePath and third the
                // ActiveOwnedConfig.
                return VpnSessionManager.verifyStoredConfig((Function0)this.first, (ProbePath)this.second, config);
        }
    }

    public ProbeAction(AtomicBoolean atomicBoolean, Active active, TransportPreference preference) {
        super(0, Intrinsics.Kotlin.class, "authorized", "monitor$authorized(Ljava/util/concurrent/atomic/AtomicBoolean;Lcom/zenbefen/zenbefen/BarkConnectedTransportMonitor$Active;Lcom/zenbefen/zenbefen/BarkSystemControl$TransportPreference;)Z", 0);
        this.kind = 0;
        this.first = atomicBoolean;
        this.second = active;
        this.third = preference;
    }
}
