package app.grpc

import app.update.AppPreferences
import com.squareup.wire.GrpcClient
import com.squareup.wire.Service
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import okhttp3.OkHttpClient
import okhttp3.Protocol

/**
 * Clients of the core's gRPC API, which the core serves in cleartext HTTP/2 on
 * 127.0.0.1:<grpc_port> (the listen address the start coroutine hands to Mobile.setup).
 */
object GrpcClients {
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .protocols(listOf(Protocol.H2_PRIOR_KNOWLEDGE))
            .connectTimeout(5, TimeUnit.SECONDS)
            .build()
    }

    private var port = -1
    private var client: GrpcClient? = null

    /** The Wire GrpcClient for the current port; rebuilt when the stored port changes. */
    @Synchronized
    fun grpcClient(): GrpcClient {
        val current = AppPreferences.preferences.getInt("grpc_port", 24878)
        val existing = client
        if (existing != null && current == port) return existing
        return GrpcClient.Builder()
            .client(http)
            .baseUrl("http://127.0.0.1:$current")
            .build()
            .also {
                client = it
                port = current
            }
    }

    /** A client of service S (the Grpc<Name> class Wire generates for it). */
    fun <S : Service> create(service: KClass<S>): S = grpcClient().create(service)
}
