// Stand-in for a flow collector of the Flutter shared-preferences plugin (not served): it maps each Preferences
// snapshot to its set of keys and hands it downstream.
package app.prefs;

import androidx.datastore.preferences.core.Preferences;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class ListPrefsCollector implements FlowCollector {
    public final FlowCollector downstream;

    public ListPrefsCollector(FlowCollector downstream) {
        this.downstream = downstream;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        Object keys = value instanceof Preferences ? ((Preferences) value).asMap().keySet() : null;
        return downstream.emit(keys, continuation);
    }
}
