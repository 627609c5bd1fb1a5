package platform

import app.bridge2.MultiAdapter
import app.core.ActivityLocator
import app.update.StatusBridge
import app.update.StatusForwarder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

/**
 * The service event streams to Dart: "com.zenbefen.app/service.status" sends each status of
 * MainActivity.statusData as {status} (StatusForwarder mode 0), and "com.zenbefen.app/service.alerts"
 * sends each event of MainActivity.errorData as {status, alert?, message?} (StatusForwarder mode 1,
 * through MultiAdapter over a StatusBridge).
 */
class EventsPlugin : FlutterPlugin {
    private var statusChannel: EventChannel? = null
    private var alertsChannel: EventChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        statusChannel = EventChannel(binding.binaryMessenger, "com.zenbefen.app/service.status").also {
            it.setStreamHandler(StatusStream(StatusBridge()))
        }
        alertsChannel = EventChannel(binding.binaryMessenger, "com.zenbefen.app/service.alerts").also {
            it.setStreamHandler(MultiAdapter(StatusBridge()))
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        statusChannel?.setStreamHandler(null)
        alertsChannel?.setStreamHandler(null)
        statusChannel = null
        alertsChannel = null
    }

    /** Observes the status LiveData while Dart listens; the bridge keeps the observer to remove. */
    private class StatusStream(private val bridge: StatusBridge) : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
            val observer = StatusForwarder(events, 0)
            bridge.observer = observer
            ActivityLocator.current()?.statusData?.observeForever(observer)
        }

        override fun onCancel(arguments: Any?) {
            bridge.observer?.let { ActivityLocator.current()?.statusData?.removeObserver(it) }
            bridge.observer = null
        }
    }
}
