// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter.*, served by no registry).
// Messages cross as objects instead of encoded bytes: MethodChannel and EventChannel register
// their handlers here, and DartExecutor plays the Dart side against them.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or, with null, removes) the native handler of a channel. */
    void setMessageHandler(String channel, Object handler);

    /** A call that native code makes towards Dart. */
    void invokeDart(String channel, String method, Object arguments, MethodChannel.Result callback);
}
