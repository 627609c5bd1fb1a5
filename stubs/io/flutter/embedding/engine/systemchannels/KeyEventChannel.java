// Stand-in for the Flutter embedding's KeyEventChannel (io.flutter.*, served by no registry): only
// the handler that receives the framework's answer to a key event.
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }

    private KeyEventChannel() {
    }
}
