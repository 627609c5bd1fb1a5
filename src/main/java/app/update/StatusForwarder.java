package app.update;

import app.core.ListUtils;

import java.util.ArrayList;
import java.util.Map;

import vpnstate.AlertType;
import vpnstate.Status2;

/**
 * Forwards observed values to the sink as maps. Mode 0 expects Status2, and any other mode expects
 * ServiceEvent; a mismatch fails with ClassCastException.
 */
public final class StatusForwarder implements androidx.lifecycle.E_2 {
    public final G3.g_2 sink;

    public final int mode;

    public StatusForwarder(G3.g_2 eventSink, int i) {
        this.mode = i;
        this.sink = eventSink;
    }

    @Override
    public final void a(Object obj) {
        switch (this.mode) {
            case 0:
                Status2 status = (Status2) obj;
                g4.i.e(status, "it");
                android.util.Log.d("A/EventHandler", "new status: " + status);
                String name = status.name();
                Map map = S3.v_2.i(ListUtils.listOf(new R3.e_2("status", name)));
                G3.g_2 eventSink = this.sink;

                // With no sink, the status is only logged and then dropped.
                if (eventSink != null) {
                    eventSink.a(map);
                }

                return;
            default:
                ServiceEvent serviceEvent = (ServiceEvent) obj;

                // A null event is neither logged nor forwarded.
                if (serviceEvent != null) {
                    android.util.Log.d("A/EventHandler", "new alert: " + serviceEvent);
                    String name2 = serviceEvent.status.name();
                    String str = null;
                    R3.e_2 keyValuePair = new R3.e_2("status", name2);
                    AlertType alertType = serviceEvent.alert;

                    if (alertType != null) {
                        str = alertType.name();
                    }

                    // The map always holds "status" and holds "alert" and "message" only when they
                    // are non-null. For example, an event with no alert yields only status and
                    // message.
                    Iterable<R3.e_2> iterable = S3.k.c(new R3.e_2[]{
                            keyValuePair,
                            new R3.e_2("alert", str),
                            new R3.e_2("message", serviceEvent.message)
                    });
                    // Keep only the entries whose value is present.
                    ArrayList arrayList = new ArrayList();
                    for (R3.e_2 entry : iterable) {
                        Object value = entry.R;
                        R3.e_2 kept;
                        if (value != null) {
                            Object key = entry.Q;
                            kept = new R3.e_2(key, value);
                        } else {
                            kept = null;
                        }
                        if (kept != null) {
                            arrayList.add(kept);
                        }
                    }
                    Map map2 = S3.v_2.i(arrayList);
                    G3.g_2 eventSink2 = this.sink;
                    if (eventSink2 != null) {
                        eventSink2.a(map2);
                    }
                }
                return;
        }
    }
}
