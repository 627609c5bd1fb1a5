// Stand-in for the Flutter embedding's ActivityPluginBinding: only adding a permission-result
// listener.
package io.flutter.embedding.engine.plugins.activity;

import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
    void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);
}
