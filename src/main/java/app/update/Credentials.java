/*
 * Immutable token-and-build pair used as a black-box credential. sameAs compares both parts and is
 * false for null, and toMap gives the {token, build} map form.
 */
package app.update;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class Credentials {
    public final String token;
    public final String build;

    public Credentials(String token, String build) {
        this.token = token;
        this.build = build;
    }

    public final String getBuild() {
        return this.build;
    }

    public final boolean sameAs(Credentials other) {
        return other != null && Intrinsics.areEqual(this.token, other.token) && Intrinsics.areEqual(this.build, other.build);
    }

    public final Map toMap() {
        return MapsKt.mapOf(new Pair("token", this.token), new Pair("build", this.build));
    }
}
