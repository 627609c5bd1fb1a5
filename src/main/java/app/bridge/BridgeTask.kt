package app.bridge

import app.camera.ActionDispatcher
import app.update.ControlTask
import app.update.NetworkProbe
import app.update.ProbeCallback
import app.update.ProbeConnection
import app.update.TransportProbe
import com.zenbefen.zenbefen.bg.BoxService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import java.util.concurrent.TimeUnit
import platform.TransportQuality

/**
 * Bridge tasks chosen by kind. Kind 26 serves one call of the "app.example.vpn/transport-quality"
 * channel (platform.channel.DispatchHandler kind 6) on TransportProbe.scheduler, the worker of the
 * probe connection:
 * - "networkState": the default-network state (as on the transport-quality-network stream);
 * - "start" {transport, outbound}: starts a probe core for the outbound (a "probe"-tagged leaf of
 *   that transport) over the VPN's underlying network in BarkTransportProbeService and answers
 *   {id, port, username, password} of its local proxy, or PROBE_UNAVAILABLE;
 * - "ping": whether that probe still runs;
 * - "stop": stops it (true also when none runs).
 * Replies go to the main thread.
 */
class BridgeTask(val target: Any?, val kind: Int, val payload: Any?) : Runnable {
    override fun run() {
        when (kind) {
            26 -> transportQuality(target as MethodCall, payload as MethodChannel.Result)
            else -> throw IllegalStateException("BridgeTask kind $kind")
        }
    }

    private fun transportQuality(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "networkState" -> {
                    val state = TransportQuality.networkState?.toMap()
                    TransportProbe.mainHandler.post { result.success(state) }
                }
                "start" -> start(call, result)
                "ping" -> {
                    val connection = TransportProbe.pendingTask
                    if (connection == null) {
                        TransportProbe.mainHandler.post(ProbeCallback(result, false, 0))
                    } else {
                        connection.requestPing { running ->
                            TransportProbe.mainHandler.post(ProbeCallback(result, running == true, 0))
                        }
                    }
                }
                "stop" -> {
                    val connection = TransportProbe.pendingTask
                    TransportProbe.serviceId = null
                    if (connection == null) {
                        TransportProbe.mainHandler.post(ProbeCallback(result, true, 1))
                    } else {
                        connection.requestStop { stopped ->
                            TransportProbe.mainHandler.post(ProbeCallback(result, stopped == true, 1))
                        }
                    }
                }
                else -> TransportProbe.mainHandler.post { result.notImplemented() }
            }
        } catch (e: Exception) {
            TransportProbe.mainHandler.post(ProbeCallback(result, false, 2))
        }
    }

    private fun start(call: MethodCall, result: MethodChannel.Result) {
        val transport = call.argument<String>("transport")
        val outbound = call.argument<String>("outbound")
        val session = BoxService.transportProbeSession()
        val path = session?.let { NetworkProbe.createPath(it) }
        val server = path?.let { runCatching { NetworkProbe.resolveProbeServer(it.network) }.getOrNull() }
        val request = if (transport != null && outbound != null && server != null) {
            NetworkProbe.startProbeCore(transport, outbound, server)
        } else {
            null
        }
        if (path == null || request == null) {
            TransportProbe.mainHandler.post(ProbeCallback(result, false, 2))
            return
        }
        // One probe at a time: a running one is ended first.
        TransportProbe.reset()
        val connection = ProbeConnection(
            UUID.randomUUID().toString(),
            path.network,
            request,
            TransportProbe.scheduler,
            { NetworkProbe.isPathValid(path) },
            { BoxService.protectTransportProbeSocket(path.session, it as Int) },
            ActionDispatcher(10),
        )
        TransportProbe.pendingTask = connection
        TransportProbe.serviceId = connection.clientId
        connection.bind { started ->
            TransportProbe.mainHandler.post {
                if (started == true) {
                    result.success(
                        mapOf(
                            "id" to connection.clientId,
                            "port" to request.port,
                            "username" to "probe",
                            "password" to request.token,
                        ),
                    )
                } else {
                    result.error("PROBE_UNAVAILABLE", "Проверка недоступна", null)
                }
            }
        }
        // The service ends a probe core 15 s after it started; the slot is let go then as well.
        TransportProbe.scheduler.schedule(ControlTask(connection.clientId, 1), 15, TimeUnit.SECONDS)
    }
}
