package app.core;

import com.google.android.gms.common.api.Status;

public abstract class StatusDispatch {
    /**
     * Status codes of zero or less deliver the result; positive codes report an error.
     */
    public static void dispatch(Status status, Object result, W1.g_2 source) {
        int statusCode = status.Q;
        if (statusCode <= 0) {
            source.a.k(result);
            return;
        }
        source.a(status.S != null ? new C1.l_2(status) : new C1.d_2(status));
    }
}
