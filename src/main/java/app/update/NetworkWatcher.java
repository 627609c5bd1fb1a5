/*
 * Adapts ConnectivityManager.NetworkCallback events to two uses selected by kind. Kind 0 watches
 * one ProbePath and passes its AtomicBoolean to TransportProbeManager.cancelProbe in three cases:
 * the path's network is lost, a capabilities change leaves the path inactive, or its link
 * properties differ. current() reads that same flag. Kind 1 ignores which network changed: on
 * available, losing, lost or unavailable it queries the status provider afresh and forwards the
 * result to the Sentry observer. Events a kind does not handle fall through to the superclass.
 */
package app.update;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.zenbefen.zenbefen.TransportProbeManager;

import io.sentry.IConnectionStatusProvider;
import io.sentry.android.core.internal.util.AndroidConnectionStatusProvider;

import java.util.concurrent.atomic.AtomicBoolean;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    // 0: cancels a running probe when its network changes; 1: reports the connection status to a sink
    public final int kind;
    /**
     * Kind 0: the AtomicBoolean handed to cancelProbe and read by current(). Kind 1: the
     * AndroidConnectionStatusProvider queried on each event.
     */
    public final Object payload;
    /**
     * Kind 0: the ProbePath whose network and link properties are compared. Kind 1: the observer
     * that receives each status.
     */
    public final Object holder;

    /**
     * Kind 1: payload is read through getConnectionStatus() on every event, and holder receives
     * the value read.
     */
    public NetworkWatcher(AndroidConnectionStatusProvider source, IConnectionStatusProvider.IConnectionStatusObserver sink) {
        this.kind = 1;
        this.payload = source;
        this.holder = sink;
    }

    /**
     * The caller supplies the flag, so it can read the same AtomicBoolean that this watcher passes
     * to cancelProbe.
     */
    public NetworkWatcher(ProbePath probePath, AtomicBoolean flag) {
        this.kind = 0;
        this.holder = probePath;
        this.payload = flag;
    }

    /**
     * Kind 0 with a flag of its own, the watcher of one probe round (NetworkProbe.collectResults).
     */
    public NetworkWatcher(ProbePath probePath) {
        this(probePath, new AtomicBoolean());
    }

    /** Kind 0: true while no change of the watched path has cancelled the probe. */
    public boolean current() {
        // Meaningful only for kind 0; on kind 1, payload is a status provider and this cast throws
        // ClassCastException.
        return !((AtomicBoolean) payload).get();
    }

    @Override
    public void onAvailable(Network network) {
        switch (kind) {
            case 1: {
                // The status comes from the provider, not from the network argument, so the
                // observer gets the provider's overall view rather than this one network's state.
                IConnectionStatusProvider.ConnectionStatus value = ((AndroidConnectionStatusProvider) payload).getConnectionStatus();
                IConnectionStatusProvider.IConnectionStatusObserver sink = (IConnectionStatusProvider.IConnectionStatusObserver) holder;
                sink.onConnectionStatusChanged(value);
                return;
            }
            default: {
                super.onAvailable(network);
                return;
            }
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (kind) {
            case 0: {
                ProbePath probe = (ProbePath) holder;
                // Events for other networks are ignored. For the watched one, the probe is
                // cancelled only if NetworkProbe.isPathActive now reports the path inactive, so
                // capability updates that keep it usable leave the probe running.
                if (network.equals(probe.network) &&
                        !NetworkProbe.INSTANCE.isPathActive(probe)) {
                    TransportProbeManager.cancelProbe((AtomicBoolean) payload);
                }
                return;
            }
            default: {
                super.onCapabilitiesChanged(network, capabilities);
                return;
            }
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        switch (kind) {
            case 0: {
                ProbePath probe = (ProbePath) holder;
                // equals compares the whole LinkProperties object, so any difference from the
                // snapshot held in the ProbePath, such as a changed address or DNS server list,
                // cancels the probe.
                if (network.equals(probe.network) && !properties.equals(probe.properties)) {
                    TransportProbeManager.cancelProbe((AtomicBoolean) payload);
                }
                return;
            }
            default: {
                super.onLinkPropertiesChanged(network, properties);
                return;
            }
        }
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        switch (kind) {
            case 1: {
                IConnectionStatusProvider.ConnectionStatus value = ((AndroidConnectionStatusProvider) payload).getConnectionStatus();
                IConnectionStatusProvider.IConnectionStatusObserver sink = (IConnectionStatusProvider.IConnectionStatusObserver) holder;
                sink.onConnectionStatusChanged(value);
                return;
            }
            default: {
                super.onLosing(network, maxMsToLive);
                return;
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (kind) {
            case 0: {
                // Losing the watched network cancels unconditionally; losing any other network is
                // ignored.
                if (network.equals(((ProbePath) holder).network)) {
                    TransportProbeManager.cancelProbe((AtomicBoolean) payload);
                }
                return;
            }
            default: {
                // Kind 1 reports on the loss of any network, whichever one it was.
                IConnectionStatusProvider.ConnectionStatus value = ((AndroidConnectionStatusProvider) payload).getConnectionStatus();
                IConnectionStatusProvider.IConnectionStatusObserver sink = (IConnectionStatusProvider.IConnectionStatusObserver) holder;
                sink.onConnectionStatusChanged(value);
                return;
            }
        }
    }

    @Override
    public void onUnavailable() {
        switch (kind) {
            case 1: {
                IConnectionStatusProvider.ConnectionStatus value = ((AndroidConnectionStatusProvider) payload).getConnectionStatus();
                IConnectionStatusProvider.IConnectionStatusObserver sink = (IConnectionStatusProvider.IConnectionStatusObserver) holder;
                sink.onConnectionStatusChanged(value);
                return;
            }
            default: {
                super.onUnavailable();
                return;
            }
        }
    }
}
