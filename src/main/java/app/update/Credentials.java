package app.update;

import java.util.Map;

public final class Credentials {
    public final String token;
    public final String build;

    public Credentials(String str, String str2) {
        this.token = str;
        this.build = str2;
    }

    public final String getBuild() {
        return this.build;
    }

    /**
     * The same only when both token and build match. A null other never matches.
     */
    public final boolean sameAs(Credentials other) {
        return other != null && g4.i.a(this.token, other.token) && g4.i.a(this.build, other.build);
    }

    public final Map toMap() {
        // Uses the same "token" and "build" keys that readCredentials reads back.
        return S3.v_2.f(new R3.e_2("token", this.token), new R3.e_2("build", this.build));
    }
}
