// Stand-in for Sentry's package-private ClientReportKey: a discard reason and a data category.
package io.sentry.clientreport;

import java.util.Objects;

public final class c_2 {
    public final String reason;
    public final String category;

    public c_2(String reason, String category) {
        this.reason = reason;
        this.category = category;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof c_2 && Objects.equals(reason, ((c_2) other).reason)
                && Objects.equals(category, ((c_2) other).category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reason, category);
    }
}
