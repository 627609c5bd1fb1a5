/*
 * Measures whether each VPN outbound config can reach the internet over one specific non-VPN
 * network, and how fast it does so. A ProbePath records a session, a network, its link properties
 * and its transport kind. createPath builds that snapshot, and isPathValid and isPathActive check
 * it again so that results from a changed network are dropped. collectResults resolves the probe
 * server over that network, prepares a ProbeRequest per outbound with startProbeCore and passes it
 * to runProbe. runProbe binds a ProbeConnection on the scheduler thread and fetches each probe URL
 * through a loopback HTTP proxy.
 */
package app.update

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.core.ProbeSetup
import app.service.NetworkRequests
import app.service.TransportProbeSession
import com.zenbefen.zenbefen.Application
import com.zenbefen.zenbefen.bg.BoxService
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

object NetworkProbe {
    private val loopback: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
    /**
     * Keys are the outbound types collectResults accepts, and each value is the "type" the
     * outbound JSON must carry in startProbeCore.
     */
    private val protocols = mapOf(
        "vless-ws" to "vless",
        "ss2022" to "shadowsocks",
        "hysteria2" to "hysteria2",
    )
    /**
     * Each URL is paired with the status that counts as success. The gstatic URL appears twice, so
     * every check makes three attempts.
     */
    private val probeUrls = listOf(
        "https://www.gstatic.com/generate_204" to 204,
        "https://www.cloudflare.com/cdn-cgi/trace" to 200,
        "https://www.gstatic.com/generate_204" to 204,
    )
    /**
     * One thread shared by runOnWorker and every ProbeConnection, so worker steps such as bind and
     * ping run one after another.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    internal val singleExecutor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.SECONDS,
        SynchronousQueue(),
    )
    internal val roundLock = Mutex()
    private val networkRequest = lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
    }
    /**
     * Each phase and the whole call are capped at 3 seconds, failed connections are not retried,
     * and only HTTP/1.1 is offered; proxy clients are derived from this base.
     */
    private val probeClient = lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()
    }

    /**
     * Read on every use. A failed cast throws, and the callers' catch blocks turn that into false
     * or null.
     */
    private val connectivityManager: ConnectivityManager
        get() = Application.connectivityManager.value as ConnectivityManager

    /**
     * Compares the network in use (the requested network, otherwise the active one) both before
     * and after reading capabilities and link properties, so a switch during the reads yields
     * false, as does any exception.
     */
    fun isPathActive(path: ProbePath): Boolean {
        val (_, network, properties, kind) = path
        return try {
            if ((NetworkRequests.network ?: connectivityManager.activeNetwork) != network) return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            return hasInternetCapability(capabilities) &&
                transportName(capabilities) == kind &&
                connectivityManager.getLinkProperties(network) == properties &&
                (NetworkRequests.network ?: connectivityManager.activeNetwork) == network
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Session and network are checked again after the reads, so a change in between gives null
     * rather than a mixed snapshot.
     */
    fun createPath(session: TransportProbeSession): ProbePath? {
        return try {
            if (session != BoxService.transportProbeSession()) return null
            val network = NetworkRequests.network ?: return null
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return null
            if (!hasInternetCapability(capabilities)) return null
            val properties = connectivityManager.getLinkProperties(network) ?: return null
            if (properties.interfaceName.isNullOrEmpty()) return null
            if (network != NetworkRequests.network || session != BoxService.transportProbeSession()) {
                return null
            }
            ProbePath(session, network, properties, transportName(capabilities))
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * NOT_VPN rules out VPN networks, so only an underlying network qualifies.
     */
    private fun hasInternetCapability(capabilities: NetworkCapabilities): Boolean =
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

    /**
     * The order settles ties: a network reporting both Wi-Fi and cellular is named "wifi".
     */
    private fun transportName(capabilities: NetworkCapabilities): String = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }

    @JvmStatic
    suspend fun collectResults(
        path: ProbePath,
        outbounds: Map<String, String>,
    ): ProbeRound? {
        // One unknown type rejects the whole round. For example, {"vless-ws", "trojan"} returns
        // null before anything starts.
        if (!isPathValid(path) || outbounds.isEmpty() || outbounds.keys.any { it !in protocols }) {
            return null
        }

        val callback = NetworkWatcher(path)
        try {
            connectivityManager.registerNetworkCallback(networkRequest.value, callback)
        } catch (e: Throwable) {
            return null
        }

        return try {
            // current() is checked before the lookup, before each outbound and before the round is
            // built; once it is false, the round is dropped.
            if (!callback.current()) return null
            val network = path.network
            // Resolves the probe server's address over the probed network.
            val server = withTimeoutOrNull(4_000L) {
                runInterruptible(Dispatchers.IO) {
                    runCatching {
                        resolveProbeServer(network)
                    }.getOrNull()
                }
            } ?: return null

            // An outbound whose request can't be built or whose probe returns null is left out,
            // and a round exists only if at least one check remains.
            val checks = mutableMapOf<String, ProbeCheck>()
            for ((type, outbound) in outbounds) {
                if (!callback.current()) return null
                val request = startProbeCore(type, outbound, server) ?: continue
                runProbe(path, callback, request)?.let { checks[type] = it }
            }
            if (callback.current() && checks.isNotEmpty()) ProbeRound(path, server, checks.toMap()) else null
        } finally {
            try {
                // Runs on every exit, including early returns and cancellation.
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (e: Throwable) {
                // Failures while unregistering are ignored.
            }
        }
    }

    suspend fun runProbe(
        path: ProbePath,
        callback: NetworkWatcher,
        config: ProbeRequest,
    ): ProbeCheck? {
        // The connection gets a random id, the path's network, the shared scheduler, the watcher's
        // current(), a hook that passes the int it receives to protectTransportProbeSocket for
        // this session, and a nanosecond clock.
        val runner = ProbeConnection(
            UUID.randomUUID().toString(),
            path.network,
            config,
            scheduler,
            callback::current,
            { BoxService.protectTransportProbeSocket(path.session, it as Int) },
            { System.nanoTime() },
        )
        return try {
            if (!runOnWorker<Boolean>(runner::bind)) return null
            // Shared by fetchLatency failures and this client's proxy authenticator.
            val isCanceled = AtomicBoolean()
            val http = buildProxyClient(config, isCanceled)
            val latencies = mutableListOf<Int>()
            for ((url, status) in probeUrls) {
                if (!callback.current()) return null
                // A failed request aborts the whole check. A reply with the wrong status still
                // counts as an attempt but adds no latency.
                val sample = fetchLatency(http, probeUrl(url), status, isCanceled) ?: return null
                sample.latencyMs?.let { latencies.add(it) }
            }
            if (!runOnWorker<Boolean>(runner::requestPing) || !callback.current()) {
                return null
            }
            // Upper median: [120, 80, 95] sorts to [80, 95, 120], so index 1 gives 95. Two samples
            // [80, 120] give 120, and none gives null.
            latencies.sort()
            val median = latencies.getOrNull(latencies.size / 2)
            // The attempt count is always probeUrls.size.
            ProbeCheck(probeUrls.size, latencies.size, median)
        } finally {
            // NonCancellable lets close finish even after the coroutine was cancelled.
            withContext(NonCancellable) {
                runner.close()
            }
        }
    }

    private suspend fun fetchLatency(
        client: OkHttpClient,
        url: String,
        status: Int,
        isCanceled: AtomicBoolean,
    ): LatencySample? = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(
            Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache")
                .build(),
        )
        // Timing starts before enqueue, so it covers dispatch, the proxy connect and the wait for
        // the response headers.
        val start = System.nanoTime()
        continuation.invokeOnCancellation {
            call.cancel()
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Any failure, including a timeout or a cancelled call, sets the shared flag
                // before resuming with null.
                isCanceled.set(true)
                continuation.resume(null)
            }

            override fun onResponse(call: Call, response: Response) {
                // Only the code is read; use closes the response so its connection is released.
                val code = response.use { it.code }
                // For example, 412,345,678 ns becomes 412 ms, and the latency is null when the
                // code differs from the expected status.
                val latency = ((System.nanoTime() - start) / 1_000_000L).toInt()
                continuation.resume(LatencySample(latency.takeIf { code == status }))
            }
        })
    }

    private fun buildProxyClient(
        config: ProbeRequest,
        isCanceled: AtomicBoolean,
    ): OkHttpClient {
        // newBuilder keeps the base timeouts and shares its connection pool and dispatcher.
        val builder = probeClient.value.newBuilder()
        builder.proxy(
            Proxy(
                Proxy.Type.HTTP,
                InetSocketAddress(loopback, config.port),
            ),
        )
        builder.proxyAuthenticator(ProbeInterceptor(isCanceled, config))
        return builder.build()
    }

    fun startProbeCore(
        type: String,
        config: String,
        resolvedServer: String,
    ): ProbeRequest? {
        return try {
            // A failed require, an unknown type or a JSON error makes the result null: the config
            // must be under 16 KiB, match the type and carry tag "probe" and the placeholder
            // server.
            require(config.length < 16 * 1024)
            val json = JSONObject(config)
            require(json.getString("type") == protocols.getValue(type))
            require(json.getString("tag") == "probe")
            require(json.getString("server") == "vpn.example")
            // Port 0 asks the OS for a free loopback port. The socket closes at once, so the port
            // may be taken again before it is used.
            val port = ServerSocket(
                0,
                1,
                loopback,
            ).use { it.localPort }
            val token = UUID.randomUUID().toString()
            // The placeholder server is replaced with the address resolved over the probed
            // network.
            val outbound = json
                .put("server", resolvedServer)
                .toString()
            ProbeSetup.buildProbeConfig(port, outbound, token, resolvedServer)
            ProbeRequest(port, outbound, token, resolvedServer)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The probe server's address over the network: "vpn.example" resolved there. A run may give
     * the address itself with the system property "zenbefen.probe.server".
     */
    fun resolveProbeServer(network: Network): String? =
        System.getProperty("zenbefen.probe.server")
            ?: network.getAllByName("vpn.example").firstOrNull()?.hostAddress

    /**
     * The URL a probe check fetches. A run may point the checks at its own server: with the system
     * property "zenbefen.probe.base" set (for example "http://127.0.0.1:8080"), each URL keeps its
     * path and goes to that base. Unset, the URLs stay as written.
     */
    fun probeUrl(url: String): String {
        val base = System.getProperty("zenbefen.probe.base")?.trimEnd('/') ?: return url
        return base + java.net.URI(url).rawPath
    }

    /**
     * Rebuilds the path from its session and compares the two, so any change of network, link
     * properties or transport kind makes the path invalid.
     */
    fun isPathValid(path: ProbePath): Boolean = createPath(path.session) == path

    /**
     * Runs callback on the scheduler thread and resumes with the value it passes back. If callback
     * never calls its argument, the caller stays suspended until it is cancelled.
     */
    suspend fun <T> runOnWorker(callback: ((T) -> Unit) -> Unit): T =
        suspendCancellableCoroutine { continuation ->
            scheduler.execute { callback { continuation.resume(it) } }
        }
}
