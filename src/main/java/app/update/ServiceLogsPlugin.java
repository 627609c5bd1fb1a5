/*
 * Flutter plugin that, on attach, opens the "com.zenbefen.app/service.logs" event channel with a
 * LogHandler as its stream handler. Detaching only checks its argument.
 */
package app.update;

import app.channels.LogHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceLogsPlugin implements FlutterPlugin {

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        // Each attach to an engine creates a new channel on that engine's messenger.
        new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.zenbefen.app/service.logs").setStreamHandler(new LogHandler(12));
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
    }

}
