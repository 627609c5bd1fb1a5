/*
 * IOException that carries an UpdateFailure category and whether the request may be retried; it
 * has no message.
 */
package app.update;

import java.io.IOException;

public final class HttpFailureException extends IOException {
    public final UpdateFailure failure;
    public final boolean retryable;

    public HttpFailureException(UpdateFailure failure, boolean retryable) {
        super();
        this.failure = failure;
        this.retryable = retryable;
    }
}
