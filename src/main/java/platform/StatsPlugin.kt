package platform

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

/**
 * The service stats stream "com.zenbefen.app/stats". The VPN core runs in the app's process, so the
 * app's own traffic counters are the tunnel's traffic. While Dart listens, every second it sends
 * {uplink, downlink} in bytes per second and {uplinkTotal, downlinkTotal} in bytes since listening
 * began.
 */
class StatsPlugin : FlutterPlugin, EventChannel.StreamHandler {
    private val handler = Handler(Looper.getMainLooper())
    private var channel: EventChannel? = null
    private var sink: EventChannel.EventSink? = null
    private var first: LongArray? = null
    private var last: LongArray? = null

    private val tick = object : Runnable {
        override fun run() {
            val events = sink ?: return
            events.success(sample())
            handler.postDelayed(this, 1_000L)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = EventChannel(binding.binaryMessenger, "com.zenbefen.app/stats").also {
            it.setStreamHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setStreamHandler(null)
        channel = null
        onCancel(null)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        handler.removeCallbacks(tick)
        sink = events
        first = null
        last = null
        handler.post(tick)
    }

    override fun onCancel(arguments: Any?) {
        sink = null
        handler.removeCallbacks(tick)
    }

    private fun sample(): Map<String, Long> {
        val uid = Process.myUid()
        // UNSUPPORTED (-1) counts as nothing sent or received.
        val now = longArrayOf(
            TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L),
            TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L),
            SystemClock.elapsedRealtime(),
        )
        val start = first ?: now.also { first = it }
        val previous = last ?: now
        last = now
        val seconds = (now[2] - previous[2]).coerceAtLeast(1L) / 1_000.0
        return mapOf(
            "uplink" to ((now[0] - previous[0]).coerceAtLeast(0L) / seconds).toLong(),
            "downlink" to ((now[1] - previous[1]).coerceAtLeast(0L) / seconds).toLong(),
            "uplinkTotal" to (now[0] - start[0]).coerceAtLeast(0L),
            "downlinkTotal" to (now[1] - start[1]).coerceAtLeast(0L),
        )
    }
}
