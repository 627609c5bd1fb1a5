// Stand-in for the plugin class of the Flutter shared-preferences plugin (not served): readValues is its suspending
// getPrefs(allowList), here answering with the values it was given.
package app.prefs;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.coroutines.Continuation;

public class PrefsStore {
    public final Map<String, Object> values = new LinkedHashMap<>();

    public static Object readValues(PrefsStore store, Object allowList, Continuation continuation) {
        return new LinkedHashMap<>(store.values);
    }
}
