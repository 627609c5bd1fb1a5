package app.events;

/**
 * One server-sent event of the black-box stream: its id (the stream cursor), its type ("ready" or
 * "report") and its data, the joined data lines.
 */
public final class StreamEvent {
    public final long id;
    public final String type;
    public final String data;

    public StreamEvent(long id, String type, String data) {
        this.id = id;
        this.type = type;
        this.data = data;
    }
}
