/*
 * Completes a task source from a Status: a code of zero or below sets the given result.
 */
package app.core;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class StatusDispatch {
    public static void dispatch(Status status, Object result, TaskCompletionSource source) {
        int statusCode = status.getStatusCode();
        if (statusCode <= 0) {
            source.setResult(result);
            return;
        }
        // Positive codes fail the task, with a resolvable exception when the status carries a
        // resolution.
        source.setException(status.getResolution() != null ? new ResolvableApiException(status) : new ApiException(status));
    }
}
