/*
 * Wraps an upstream Flow and collects it through a PrefsCollector bound to one key, like PrefsFlow
 * but with collector modes 1 and 3.
 */
package app.prefs;

import androidx.datastore.preferences.core.Preferences;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class PrefsFlowFiltered implements Flow {
    public final int variant;
    public final Flow upstream;
    public final Preferences.Key key;

    public PrefsFlowFiltered(Flow flow, Preferences.Key key, int variant) {
        this.variant = variant;
        this.upstream = flow;
        this.key = key;
    }

    /**
     * COROUTINE_SUSPENDED from the upstream is returned as is so the caller suspends; a finished
     * collection returns Unit.
     */
    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        // Variant 0 gives collector mode 1; any other value, for example 2, gives mode 3.
        switch (this.variant) {
            case 0:
                Object result = this.upstream.collect(new PrefsCollector(collector, this.key, 1), continuation);
                return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
            default:
                Object result2 = this.upstream.collect(new PrefsCollector(collector, this.key, 3), continuation);
                return result2 == CoroutineSingletons.COROUTINE_SUSPENDED ? result2 : Unit.INSTANCE;
        }
    }
}
