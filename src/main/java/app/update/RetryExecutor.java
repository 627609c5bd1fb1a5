/*
 * Runs update network calls within a 30-minute budget counted from construction, with up to three
 * attempts and growing backoff. remainingMillis checks cancellation and the budget before each
 * attempt and during backoff, and runWithTimeout caps a single call's timeout by what is left.
 * callback sees the active call before it executes and null after each attempt.
 */
package app.update;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import app.common.Block;
import okhttp3.Response;
import okhttp3.internal.connection.RealCall;

public final class RetryExecutor {
    public final long baseDelayMillis;
    public String etag;
    public final Block callback;
    public final ActionInvoker isCancelled;
    public final long startNanos;
    public final long timeoutMillis;

    public RetryExecutor(ActionInvoker onCancelled, Block callback) {
        long totalTimeoutMillis = TimeUnit.MINUTES.toMillis(30L);
        this.isCancelled = onCancelled;
        this.callback = callback;
        this.timeoutMillis = totalTimeoutMillis;
        this.baseDelayMillis = 1000L;
        this.startNanos = System.nanoTime();
    }

    /**
     * Only 200 passes. 408, 429 and 500 to 599 are retryable, so 503 may be retried while 404 or
     * 204 fails for good.
     */
    public static void checkHttpStatus(int statusCode) {
        if (statusCode != 200) {
            boolean retryable = statusCode == 408
                || statusCode == 429
                || (500 <= statusCode && statusCode < 600);
            throw rethrow(new HttpFailureException(UpdateFailure.HTTP, retryable));
        }
    }

    public final Response runWithTimeout(RealCall request, long requestTimeoutMillis) throws IOException {
        long remaining = remainingMillis();
        // With 90 s left and a 30 s request timeout the call gets 30 s; with 10 s left it gets 10
        // s.
        request.timeout().timeout(Math.min(remaining, requestTimeoutMillis), TimeUnit.MILLISECONDS);
        this.callback.invoke(request);
        // Catches a cancel that arrives after the check in remainingMillis; a cancelled OkHttp
        // call then fails in execute with an IOException.
        if ((Boolean) this.isCancelled.invoke()) {
            request.cancel();
        }
        return request.execute();
    }

    public final long remainingMillis() throws HttpFailureException {
        if ((Boolean) this.isCancelled.invoke()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startNanos);
        // The budget is 1,800,000 ms; after 1,799,500 ms, 500 ms remain, and at zero or below a
        // non-retryable TIMEOUT is thrown.
        long remaining = this.timeoutMillis - elapsedMillis;
        if (remaining > 0) {
            return remaining;
        }
        throw new HttpFailureException(UpdateFailure.TIMEOUT, false);
    }

    public final Object runWithRetry(ProgressCallback onDownloadStarted, ProgressCallback onProgress,
                                     UpdateDownloader block) throws HttpFailureException, InterruptedException {
        int maxAttempts = 3;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            remainingMillis();
            onDownloadStarted.invoke(attempt);
            try {
                return block.invoke(attempt);
            } catch (Exception cause) {
                boolean shouldRetry = false;
                // Nothing is retried once cancelled or on the third attempt; SSLException is
                // tested before its superclass IOException.
                if (!(Boolean) this.isCancelled.invoke() && attempt != maxAttempts) {
                    if (cause instanceof SSLException) {
                        shouldRetry = false;
                    } else if (cause instanceof HttpFailureException) {
                        shouldRetry = ((HttpFailureException) cause).retryable;
                    } else if (cause instanceof IOException) {
                        shouldRetry = true;
                    } else {
                        shouldRetry = false;
                    }
                }
                if (shouldRetry) {
                    onProgress.invoke(attempt + 1);
                    // Waits 1000 ms after the first failure and 2000 ms after the second, but
                    // never longer than the budget left.
                    long backoffMillis = Math.min((long) attempt * this.baseDelayMillis, remainingMillis());
                    long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(backoffMillis);
                    // Sleeps in slices of at most 100 ms and rechecks the budget and cancellation
                    // each time, so a cancel ends the wait within about 100 ms.
                    while (System.nanoTime() < deadlineNanos) {
                        remainingMillis();
                        Thread.sleep(Math.min(100L, backoffMillis >= 1 ? backoffMillis : 1));
                    }
                    continue;
                }
                throw cause;
            } finally {
                // Runs after every attempt, success or failure, so the callback is always cleared
                // with null.
                this.callback.invoke(null);
            }
        }
        throw new IllegalStateException("Unreachable");
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
