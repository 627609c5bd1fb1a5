package app.service;

/**
 * Base of the messages about the underlying network (available, lost, link changed) and of the
 * keyed listener start/stop messages.
 */
public abstract class MonitorEvent {
    protected MonitorEvent() {
    }
}
