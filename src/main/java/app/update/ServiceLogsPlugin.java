package app.update;

import app.channels.LogHandler;

public final class ServiceLogsPlugin implements C3.b_2 {

    @Override
    public void onAttachedToEngine(C3.a_2 flutterPluginBinding) {
        g4.i.e(flutterPluginBinding, "flutterPluginBinding");
        // This channel name must match the one the Dart side uses.
        new com.squareup.wire.m_2(flutterPluginBinding.b, "com.zenbefen.app/service.logs").e0(new LogHandler(12));
    }

    @Override
    public void onDetachedFromEngine(C3.a_2 binding) {
        // Nothing is released on detach.
        g4.i.e(binding, "binding");
    }

}
