/*
 * Holds one probe report (id, timestamp, network type, per-transport check results and an optional
 * selection) and checks it against the TransportObservations sets before it is serialised. isValid
 * returns false at the first field outside its allowed set or range. toMap renders the same fields
 * under short keys, with the results as a list of per-transport maps. equals, hashCode and
 * toString cover all five fields, so two events with equal contents compare equal.
 */
package app.update;

import app.bridge.HashHelper;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class ProbeEvent {
    public final String eventId;
    public final String networkType;
    public final long timestamp;
    /**
     * Declared as Object, but the constructor only takes a Map, and isValid and toMap read it as a
     * Map from transport name to CheckResult.
     */
    public final Object checkResults;
    public final ProbeSelection selection;

    public ProbeEvent(String eventId, long timestamp, String networkType, Map checkResults, ProbeSelection selection) {
        this.eventId = eventId;
        this.timestamp = timestamp;
        this.networkType = networkType;
        this.checkResults = checkResults;
        this.selection = selection;
    }

    public final boolean isValid(long now) {
        if (!TransportObservations.ID_PATTERN.matches(eventId)) return false;
        // Timestamp must lie within the last day and at most a minute ahead
        if (timestamp <= 0L || now - 86400L > timestamp || timestamp > 60 + now) return false;
        if (!TransportObservations.NETWORK_TYPES.contains(networkType)) return false;

        Map<String, CheckResult> results = (Map<String, CheckResult>) checkResults;
        // An event must carry at least one check result or a selection; it may carry both.
        if (results.isEmpty() && selection == null) return false;
        if (!results.isEmpty()) {
            for (Map.Entry<String, CheckResult> e : results.entrySet()) {
                String transport = e.getKey();
                CheckResult attempt = e.getValue();
                if (!TransportObservations.TRANSPORTS.contains(transport)) return false;
                // attempts must be 1 to 16 inclusive, and successes must be 0 up to attempts. For
                // example, 3 successes of 2 attempts is rejected.
                if (1 > attempt.attempts || attempt.attempts >= 17) return false;
                if (attempt.successes < 0 || attempt.successes > attempt.attempts) return false;
                Integer latency = attempt.latencyMs;
                // A latency is allowed only when at least one attempt succeeded, and it must lie
                // in 0..120000 inclusive (IntRange is closed). A null latency is accepted with any
                // successes count.
                if (latency != null) {
                    if (attempt.successes <= 0 || !new IntRange(0, 120000).contains(latency)) {
                        return false;
                    }
                }
            }
        }
        if (selection != null) {
            if (!TransportObservations.TRANSPORTS.contains(selection.transport)) return false;
            if (!TransportObservations.SELECTION_REASONS.contains(selection.reason)) return false;
        }
        return true;
    }

    /**
     * nullValue is written in place of a missing latency, so the caller chooses the sentinel its
     * serializer expects.
     */
    public final Map<String, Object> toMap(Object nullValue) {
        Map<String, Object> result = MapsKt.createMapBuilder();
        result.put("id", eventId);
        result.put("at", timestamp);
        result.put("network", networkType);

        // Sized to the result count, with one map per transport in the map's iteration order.
        ArrayList<Map<String, Object>> checksList = new ArrayList<>(((Map) checkResults).size());
        Map<String, CheckResult> results = (Map<String, CheckResult>) checkResults;
        for (Map.Entry<String, CheckResult> e : results.entrySet()) {
            String transport = e.getKey();
            CheckResult attempt = e.getValue();
            checksList.add(MapsKt.mapOf(
                new Pair<>("transport", transport),
                new Pair<>("attempts", attempt.attempts),
                new Pair<>("successes", attempt.successes),
                new Pair<>("latency_ms", attempt.latencyMs != null ? attempt.latencyMs : nullValue)
            ));
        }
        result.put("checks", checksList);

        // With no selection, the key is left out entirely rather than written as null.
        if (selection != null) {
            result.put("selection", MapsKt.mapOf(
                new Pair<>("transport", selection.transport),
                new Pair<>("reason", selection.reason)
            ));
        }
        return MapsKt.build(result);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProbeEvent)) return false;
        ProbeEvent that = (ProbeEvent) other;
        if (!eventId.equals(that.eventId)) return false;
        if (timestamp != that.timestamp) return false;
        if (!networkType.equals(that.networkType)) return false;
        if (!checkResults.equals(that.checkResults)) return false;
        return Intrinsics.areEqual(selection, that.selection);
    }

    @Override
    public final int hashCode() {
        int h = eventId.hashCode() * 31;
        h = HashHelper.combineLong(timestamp, h, 31);
        h = HashHelper.combineString(networkType, h, 31);
        h = (checkResults.hashCode() + h) * 31;
        // selection is the only nullable field and contributes 0 when absent, consistent with
        // equals comparing it through the null-safe Intrinsics.areEqual.
        return h + (selection == null ? 0 : selection.hashCode());
    }

    @Override
    public final String toString() {
        return "Event(id=" + eventId + ", at=" + timestamp + ", network=" + networkType
            + ", checks=" + checkResults + ", selection=" + selection + ")";
    }
}
