// Stand-in for an R8-merged library helper that writes one map entry to a sink (TaskRunnable kind 5).
package app.tasks;

import java.util.Map;

public final class EntryWriter {
    public void A(EntrySink sink, Map.Entry<?, ?> entry) {
        sink.accept(entry.getKey(), entry.getValue());
    }
}
