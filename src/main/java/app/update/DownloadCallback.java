/*
 * Turns the outcome of one HTTP request into a LatencySample and resumes the waiting continuation
 * with it. A set canceled flag makes either callback resume with null instead of a sample.
 */
package app.update;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlinx.coroutines.CancellableContinuation;
import okhttp3.Call;
import okhttp3.Response;

public final class DownloadCallback {
    public final CancellableContinuation listener;
    public final AtomicBoolean canceled;
    public final long startTimeNanos;
    public final int expectedCode;

    public DownloadCallback(CancellableContinuation listener, AtomicBoolean canceled, long startTimeNanos, int expectedCode) {
        this.listener = listener;
        this.canceled = canceled;
        this.startTimeNanos = startTimeNanos;
        this.expectedCode = expectedCode;
    }

    public final void onFailure(Call call, IOException e) {
        // A ConnectException, like cancellation, resumes with null; any other I/O error yields a
        // sample with no latency.
        this.listener.resumeWith(!this.canceled.get() && !(e instanceof ConnectException) ? new LatencySample(null) : null);
    }

    public final void onResponse(Call call, Response response) {
        boolean ok;
        try {
            Object result;
            try {
                // Success needs the expected status code and a body shorter than 8193 bytes.
                result = response.code() == this.expectedCode && !response.body().source().request(8193L);
            } catch (Throwable th) {
                result = ResultKt.createFailure(th);
            }
            // A throw while checking the status or buffering the body counts as not ok instead of
            // escaping.
            ok = (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
        } catch (Throwable th) {
            CloseableKt.closeFinally(response, th);
            throw sneakyThrow(th);
        }
        // The response is closed here on the normal path, and in the catch above when something
        // throws.
        CloseableKt.closeFinally(response, null);
        // Elapsed milliseconds since startTimeNanos: a start 250,000,000 ns earlier gives 250, and
        // a failed check gives null.
        Integer latency = ok ? Integer.valueOf((int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startTimeNanos)) : null;
        this.listener.resumeWith(!this.canceled.get() ? new LatencySample(latency) : null);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
