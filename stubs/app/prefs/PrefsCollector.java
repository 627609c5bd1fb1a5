// Stand-in for a flow collector of the Flutter shared-preferences plugin (not served): it maps each Preferences
// snapshot to the value stored under one key and hands it downstream (mode picks the typed getter).
package app.prefs;

import androidx.datastore.preferences.core.Preferences;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class PrefsCollector implements FlowCollector {
    public final FlowCollector downstream;
    public final Preferences.Key key;
    public final int mode;

    public PrefsCollector(FlowCollector downstream, Preferences.Key key, int mode) {
        this.downstream = downstream;
        this.key = key;
        this.mode = mode;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        Object item = value instanceof Preferences ? ((Preferences) value).get(key) : null;
        return downstream.emit(item, continuation);
    }
}
