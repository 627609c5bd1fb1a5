package events

import io.flutter.plugin.common.EventChannel
import platform.TransportQuality

/**
 * EventChannel stream handlers chosen by kind. Kind 12 serves
 * "app.example.vpn/transport-quality-network": it keeps the listener's sink in TransportQuality,
 * whose 250 ms sample step sends the default-network state (and each change of it).
 */
class StreamHandlers(val kind: Int) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        when (kind) {
            12 -> {
                TransportQuality.sink = events
                TransportQuality.resend = true
            }
            else -> throw IllegalStateException("StreamHandlers kind $kind")
        }
    }

    override fun onCancel(arguments: Any?) {
        when (kind) {
            12 -> TransportQuality.sink = null
            else -> throw IllegalStateException("StreamHandlers kind $kind")
        }
    }
}
