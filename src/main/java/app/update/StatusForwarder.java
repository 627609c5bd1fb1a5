/*
 * Pushes observer updates into a Flutter event sink as maps of strings. Mode 0 sends a status as
 * {status: NAME}. Other modes send a service event as status, alert and message entries, leaving
 * out those that are null. When the sink is null the update is only logged and then dropped.
 */
package app.update;

import androidx.lifecycle.Observer;

import com.zenbefen.zenbefen.constant.Alert;
import com.zenbefen.zenbefen.constant.Status;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards observed values to the sink as maps. Mode 0 expects Status, and any other mode expects
 * ServiceEvent; a mismatch fails with ClassCastException.
 */
public final class StatusForwarder implements Observer<Object> {
    public final EventChannel.EventSink sink;

    public final int mode;

    public StatusForwarder(EventChannel.EventSink sink, int mode) {
        this.mode = mode;
        this.sink = sink;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.mode) {
            case 0:
                Status status = (Status) obj;
                // In mode 0 a null status throws NullPointerException here, while the other modes
                // skip a null event silently.
                Intrinsics.checkNotNullParameter(status, "it");
                android.util.Log.d("A/EventHandler", "new status: " + status);
                String name = status.name();
                Map map = MapsKt.toMap(CollectionsKt.listOf(new Pair<String, String>("status", name)));
                EventChannel.EventSink eventSink = this.sink;

                if (eventSink != null) {
                    eventSink.success(map);
                }

                return;
            default:
                ServiceEvent serviceEvent = (ServiceEvent) obj;

                if (serviceEvent != null) {
                    android.util.Log.d("A/EventHandler", "new alert: " + serviceEvent);
                    String statusName = serviceEvent.status.name();
                    String alertName = null;
                    Pair keyValuePair = new Pair("status", statusName);
                    Alert alertType = serviceEvent.alert;

                    if (alertType != null) {
                        alertName = alertType.name();
                    }

                    // The status name is never null here, so it is always kept; an event with no
                    // alert but a message m yields {status, message: m}.
                    Iterable<Pair> iterable = CollectionsKt.listOf(new Pair[]{
                            keyValuePair,
                            new Pair("alert", alertName),
                            new Pair("message", serviceEvent.message)
                    });
                    // Keep only the entries whose value is present.
                    ArrayList present = new ArrayList();
                    for (Pair entry : iterable) {
                        Object value = entry.getSecond();
                        Pair kept;
                        if (value != null) {
                            Object key = entry.getFirst();
                            kept = new Pair(key, value);
                        } else {
                            kept = null;
                        }
                        if (kept != null) {
                            present.add(kept);
                        }
                    }
                    // toMap keeps the pairs in list order, so status, alert and message appear in
                    // that order when present.
                    Map map2 = MapsKt.toMap(present);
                    EventChannel.EventSink eventSink2 = this.sink;
                    if (eventSink2 != null) {
                        eventSink2.success(map2);
                    }
                }
                return;
        }
    }
}
