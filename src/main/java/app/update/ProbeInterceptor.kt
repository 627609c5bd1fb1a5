package app.update

import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers the probe core's local proxy when it asks for credentials (407): the fixed inbound user
 * "probe" with the request's token as password. There is no answer once the probe was cancelled,
 * or when those credentials were already refused.
 */
class ProbeInterceptor(
    private val isCanceled: AtomicBoolean,
    private val request: ProbeRequest,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        if (isCanceled.get() || response.request.header("Proxy-Authorization") != null) return null
        return response.request.newBuilder()
            .header("Proxy-Authorization", Credentials.basic("probe", request.token))
            .build()
    }
}
