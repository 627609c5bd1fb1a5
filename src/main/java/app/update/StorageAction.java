/*
 * Function object that serves two Flutter method calls against stored transport observations,
 * chosen by kind. Kind 0 reads the owner's observations and returns up to 12 of them as maps. Any
 * other kind deletes the observations whose ids are listed in the call. Both paths need an owner
 * argument, check it with TransportObservations.isValidOwner, and do their file work while holding
 * the TransportObservations lock, so these reads and rewrites cannot interleave.
 */
package app.update;

import android.util.AtomicFile;


import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;

public final class StorageAction implements Function0 {
    public final int kind;
    public final MethodCall call;

    public StorageAction(MethodCall call, int kind) {
        this.kind = kind;
        this.call = call;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0: {
                ArrayList buffer;
                // A missing owner throws IllegalStateException("owner") outside the try block, so
                // the caller sees that error rather than an empty list.
                String owner = this.call.argument("owner");
                if (owner != null) {
                    synchronized(TransportObservations.INSTANCE) {
                        try {
                            if (!TransportObservations.isValidOwner(owner)) {
                                throw new IllegalStateException("Check failed.");
                            }
                            // readObservations gets the current time in whole seconds
                            // (currentTimeMillis divided by 1000). take then keeps the first 12
                            // entries in the order they are returned, so 20 stored observations
                            // yield 12.
                            Iterable recent = CollectionsKt.take(TransportObservations.readObservations(TransportObservations.observationFile(), owner, System.currentTimeMillis() / 1000), 12);
                            // The owner is checked a second time after the file read and before
                            // the result is built.
                            if (!TransportObservations.isValidOwner(owner)) {
                                throw new IllegalStateException("Check failed.");
                            }
                            // collectionSizeOrDefault gives the exact count when recent is a
                            // Collection and 10 otherwise; the value is only an initial capacity.
                            buffer = new ArrayList(CollectionsKt.collectionSizeOrDefault(recent, 10));
                            for(Object item : recent) {
                                // Each ProbeEvent becomes a map via toMap(null) so it can be
                                // returned over the channel.
                                buffer.add(((ProbeEvent)item).toMap(null));
                            }
                        }
                        catch(Exception ignored) {
                            // Any failure here, including a failed owner check, returns EmptyList
                            // instead of throwing.
                            return EmptyList.INSTANCE;
                        }
                    }
                    return buffer;
                }
                throw new IllegalStateException("owner");
            }
            default: {
                String owner = this.call.argument("owner");
                if (owner != null) {
                    // ids must be a list of strings. A null list throws "ids" and any non-string
                    // element throws "id", both before the lock is taken.
                    List items = this.call.argument("ids");
                    if (items != null) {
                        ArrayList buffer = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));
                        for(Object item : items) {
                            String string = item instanceof String ? (String)item : null;
                            if (string == null) {
                                throw new IllegalStateException("id");
                            }
                            buffer.add(string);
                        }
                        synchronized(TransportObservations.INSTANCE) {
                            boolean failed = true;
                            try {
                                int size = buffer.size();
                                // Only 1 to 12 ids are accepted. An empty list, or 13 or more ids,
                                // leaves failed true and ends in the Check failed exception below.
                                if (1 <= size && size < 13) {
                                    Regex identifierPattern = TransportObservations.ID_PATTERN;
                                    boolean matched = true;
                                    if (!buffer.isEmpty()) {
                                        for(CharSequence id : (ArrayList<CharSequence>) buffer) {
                                            // Every id must pass identifierPattern.matches; one miss
                                            // rejects the whole batch.
                                            if (identifierPattern.matches(id)) {
                                                continue;
                                            }
                                            matched = false;
                                            break;
                                        }
                                    }
                                    // A pattern miss or an invalid owner also leaves failed true,
                                    // so it is reported the same way as a bad count.
                                    if (matched && TransportObservations.isValidOwner(owner)) {
                                        Set distinct = CollectionsKt.toSet(buffer);
                                        // Duplicate ids are refused: for ["a","a"] the set has
                                        // size 1 against a list of 2, which throws and is caught
                                        // as a failure.
                                        if (distinct.size() != buffer.size()) {
                                            throw new IllegalStateException("Check failed.");
                                        }
                                        AtomicFile file = TransportObservations.observationFile();
                                        List observations = TransportObservations.readObservations(file, owner, System.currentTimeMillis() / 1000);
                                        ArrayList list = new ArrayList();
                                        // Every observation whose eventId is outside the requested
                                        // set is kept. Requested ids that match nothing are simply
                                        // ignored.
                                        for(Object item : observations) {
                                            if (!distinct.contains(((ProbeEvent)item).eventId)) {
                                                list.add(item);
                                            }
                                        }
                                        if (!TransportObservations.isValidOwner(owner)) {
                                            throw new IllegalStateException("Check failed.");
                                        }
                                        // The file is rewritten only when at least one observation
                                        // was removed. A call that matches nothing writes nothing
                                        // and still succeeds.
                                        if (list.size() != observations.size()) {
                                            TransportObservations.writeObservations(file, owner, list);
                                        }
                                        failed = false;
                                    }
                                }
                            }
                            catch(Exception ignored) {
                               // Every exception inside the lock, including the explicit Check
                               // failed throws, collapses into this flag. The caller therefore
                               // receives one generic Check failed error with no detail.
                               failed = true;
                            }
                            if (failed) {
                                throw new IllegalStateException("Check failed.");
                           }
                            // A successful delete returns null as the reply value.
                            return null;
                        }
                    }
                    throw new IllegalStateException("ids");
                }
                throw new IllegalStateException("owner");
            }
        }
    }
}
