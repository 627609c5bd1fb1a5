package app.transport;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The live session managers of the process. Callers that change items directly hold this object's
 * monitor; snapshot takes it itself.
 */
public final class ServiceSet {
    public final LinkedHashSet<Object> items = new LinkedHashSet<>();

    /** A copy of the items, safe to iterate while managers come and go. */
    public synchronized List<Object> snapshot() {
        return new ArrayList<>(items);
    }
}
