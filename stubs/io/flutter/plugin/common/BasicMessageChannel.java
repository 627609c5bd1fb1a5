// Stand-in for the Flutter embedding's BasicMessageChannel (io.flutter.*, served by no registry):
// only the reply callback type.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    public interface Reply<T> {
        void reply(T reply);
    }

    private BasicMessageChannel() {
    }
}
