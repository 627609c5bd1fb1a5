// Stand-in for a request tracked by camera2's internal RequestMonitor.
package app.future;

public final class TrackedRequest {
}
