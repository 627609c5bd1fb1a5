// Stand-in for the Flutter embedding's FlutterEngine: a DartExecutor (the messenger) and the
// registry of plugins attached to it. No Dart VM runs.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    public final class Plugins {
        private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();

        public void add(FlutterPlugin plugin) {
            if (plugins.containsKey(plugin.getClass())) return;
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
        }

        public boolean has(Class<? extends FlutterPlugin> type) {
            return plugins.containsKey(type);
        }

        public FlutterPlugin get(Class<? extends FlutterPlugin> type) {
            return plugins.get(type);
        }

        void removeAll() {
            for (FlutterPlugin plugin : plugins.values()) plugin.onDetachedFromEngine(binding);
            plugins.clear();
        }
    }

    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final Plugins plugins = new Plugins();

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this, dartExecutor);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
