/*
 * Value object describing a change in service status, with an optional alert and an optional
 * message, compared, hashed and printed over all three fields.
 */
package app.update;

import com.zenbefen.zenbefen.constant.Alert;
import com.zenbefen.zenbefen.constant.Status;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ServiceEvent {

    public final Status status;
    public final Alert alert;
    public final String message;

    public ServiceEvent(@NotNull Status status,
                        @Nullable Alert alert,
                        @Nullable String message) {

        this.status = status;
        this.alert = alert;
        this.message = message;
    }

    @Override
    public boolean equals(@Nullable Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ServiceEvent)) {
            return false;
        }

        ServiceEvent e = (ServiceEvent) obj;

        // status and alert are compared by reference and message by content, and a null alert or
        // message matches only another null.
        if (status != e.status) {
            return false;
        }

        if (alert != e.alert) {
            return false;
        }

        if (!Intrinsics.areEqual(message, e.message)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        int r = status.hashCode();

        r = r * 31;
        // A null alert or message adds 0, so an event with neither hashes to status.hashCode() *
        // 961.
        r = r + (alert == null ? 0 : alert.hashCode());

        r = r * 31;
        r = r + (message != null ? message.hashCode() : 0);

        return r;
    }

    @NotNull
    @Override
    public String toString() {

        StringBuilder b = new StringBuilder();

        b.append("ServiceEvent(");
        b.append("status=").append(status).append(", ");
        b.append("alert=").append(alert).append(", ");
        b.append("message=").append(message).append(")");

        return b.toString();
    }
}
