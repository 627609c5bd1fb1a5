/*
 * Maps an exception from an update attempt to one UpdateFailure category.
 */
package app.update;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public final class FailureMapper {
    public static UpdateFailure fromException(Exception cause) {
        // Order matters: subclasses are tested before IOException. An HttpFailureException keeps
        // its own failure, SSLException gives TLS, and InterruptedIOException, which includes
        // socket timeouts, gives TIMEOUT. Any other IOException is OFFLINE, and anything unlisted
        // becomes UNAVAILABLE.
        return cause instanceof HttpFailureException ? ((HttpFailureException) cause).failure : cause instanceof SSLException ? UpdateFailure.TLS : cause instanceof UnknownHostException ? UpdateFailure.OFFLINE : cause instanceof ConnectException ? UpdateFailure.OFFLINE : cause instanceof NoRouteToHostException ? UpdateFailure.OFFLINE : cause instanceof InterruptedIOException ? UpdateFailure.TIMEOUT : cause instanceof IOException ? UpdateFailure.OFFLINE : cause instanceof IllegalArgumentException ? UpdateFailure.INTEGRITY : cause instanceof IllegalStateException ? UpdateFailure.INTEGRITY : UpdateFailure.UNAVAILABLE;
    }
}
