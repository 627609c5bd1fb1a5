/*
 * Keeps the local state of PrefsStore.readValues across suspension points: the key set, current
 * key, iterator, collected entries and store live in fields, so each resume of readValues can read
 * them back from this object.
 */
package app.prefs;

import androidx.datastore.preferences.core.Preferences;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class StoreContinuation extends ContinuationImpl {
    public Set keys;
    public Preferences.Key key;
    public Iterator iterator;
    public Map entries;
    public PrefsStore store;
    public int label;
    public Object result;
    public final PrefsStore outer;

    public StoreContinuation(PrefsStore prefsStore, ContinuationImpl continuation) {
        super(continuation);
        this.outer = prefsStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks a resumption, so readValues continues from this frame and
        // ignores its null second argument.
        this.label |= Integer.MIN_VALUE;
        return PrefsStore.readValues(this.outer, null, this);
    }
}
