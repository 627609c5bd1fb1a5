package app.update;

import kotlin.jvm.internal.Intrinsics;

import java.util.UUID;

/**
 * A single process-wide token. Once issued, it blocks new ones until revoke is called with both
 * that token and its owner.
 */
public final class TokenSession {
    public static final TokenSession INSTANCE = new TokenSession();
    public String token;
    public String owner;

    // Issues a new token only while no other token is outstanding.
    public final synchronized String issue(String newOwner) {
        String str = token;

        if (str != null) {
            return null;
        }

        String uuid = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
        token = uuid;
        owner = newOwner;
        return uuid;
    }

    /**
     * A null token never matches, even when no token is outstanding.
     */
    public final synchronized boolean matches(String s, String str) {
        return s != null && Intrinsics.areEqual(token, s) && Intrinsics.areEqual(owner, str);
    }

    public final synchronized void revoke(String s, String str) {
        // A mismatched token or owner leaves the current token in place.
        boolean matches = matches(s, str);

        if (matches) {
            token = null;
            owner = null;
        }
    }
}
