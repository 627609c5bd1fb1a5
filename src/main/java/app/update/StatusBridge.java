package app.update;

/**
 * State of the service-alert EventChannel (served by app.bridge2.MultiAdapter): the forwarder
 * observing MainActivity.errorData while Dart listens, so the same one is removed on cancel.
 */
public final class StatusBridge {
    public StatusForwarder observer;
}
