// Stand-in for camera2's internal RequestMonitor: the requests still in flight.
package app.monitor;

import java.util.ArrayList;
import java.util.List;

public final class RequestMonitor {
    public final List<Object> requests = new ArrayList<>();
}
