// Stand-in for the Flutter embedding's DartExecutor. No Dart runs here: this messenger is the
// Dart side's door. A caller invokes a method on a channel and gets the reply, listens on an
// event channel, and sees each call that native code makes towards Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class DartExecutor implements BinaryMessenger {
    /** The reply of a native handler to one call: success, error, not implemented or no handler. */
    public static final class Reply implements MethodChannel.Result {
        public volatile String kind;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        private final CountDownLatch done = new CountDownLatch(1);

        private void finish(String kind) {
            if (done.getCount() == 0) throw new IllegalStateException("Reply already submitted");
            this.kind = kind;
            done.countDown();
        }

        @Override public void success(Object result) { value = result; finish("success"); }

        @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            value = errorDetails;
            finish("error");
        }

        @Override public void notImplemented() { finish("notImplemented"); }

        public boolean isDone() { return done.getCount() == 0; }

        public boolean await(long millis) throws InterruptedException {
            return done.await(millis, TimeUnit.MILLISECONDS);
        }

        @Override public String toString() {
            if (kind == null) return "pending";
            switch (kind) {
                case "success": return "success " + value;
                case "error": return "error " + code + " " + message + (value == null ? "" : " " + value);
                default: return kind;
            }
        }
    }

    /** Receives the calls native code makes towards Dart; the callback may be answered or not. */
    public interface DartHandler {
        void onCall(String channel, MethodCall call, MethodChannel.Result callback);
    }

    private final Map<String, Object> handlers = new ConcurrentHashMap<>();
    private volatile DartHandler dartHandler;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void invokeDart(String channel, String method, Object arguments, MethodChannel.Result callback) {
        DartHandler handler = dartHandler;
        if (handler != null) handler.onCall(channel, new MethodCall(method, arguments), callback);
        else if (callback != null) callback.notImplemented();
    }

    public void setDartHandler(DartHandler handler) {
        dartHandler = handler;
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Calls a method on a channel as Dart would; the reply may come later, from any thread. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        Object handler = handlers.get(channel);
        if (!(handler instanceof MethodChannel.MethodCallHandler)) {
            reply.kind = "no handler";
            reply.done.countDown();
            return reply;
        }
        try {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            // The real embedding answers an uncaught handler exception with an error reply.
            if (!reply.isDone()) reply.error("error", String.valueOf(e.getMessage()), null);
        }
        return reply;
    }

    /** Listens on an event channel as Dart would; returns false when the channel has no handler. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) return false;
        ((EventChannel.StreamHandler) handler).onListen(arguments, sink);
        return true;
    }

    public void cancel(String channel, Object arguments) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) ((EventChannel.StreamHandler) handler).onCancel(arguments);
    }
}
