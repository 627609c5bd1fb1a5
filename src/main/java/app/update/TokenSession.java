/*
 * Holds one process-wide token slot. issue hands out a random UUID tied to an owner only while the
 * slot is empty. matches requires both token and owner to agree, and revoke empties the slot only
 * on such a match. All three synchronize on the shared instance.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import java.util.UUID;

public final class TokenSession {
    public static final TokenSession INSTANCE = new TokenSession();
    public String token;
    public String owner;

    // Issues a new token only while no other token is outstanding.
    public final synchronized String issue(String newOwner) {
        String current = token;

        if (current != null) {
            // A second issue before revoke returns null, even for the same owner.
            return null;
        }

        String uuid = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
        token = uuid;
        owner = newOwner;
        return uuid;
    }

    public final synchronized boolean matches(String candidate, String candidateOwner) {
        return candidate != null && Intrinsics.areEqual(token, candidate) && Intrinsics.areEqual(owner, candidateOwner);
    }

    public final synchronized void revoke(String candidate, String candidateOwner) {
        // A wrong token or wrong owner leaves the slot untouched, so only the issuing owner can
        // free it.
        boolean matches = matches(candidate, candidateOwner);

        if (matches) {
            token = null;
            owner = null;
        }
    }
}
