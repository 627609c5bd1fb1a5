/*
 * Runs one storage task, picked by kind, against a BlackBoxStore, for use through
 * BlackBoxStore.runLocked, which holds LOCK. Kind 0 returns the pending credentials as a list of
 * maps. Any other kind returns the device identity, creating and saving the secret the first time.
 * Each call reads state fresh through readState, so a build migration may happen first.
 */
package app.update;

import android.util.Base64;

import app.camera.ActionDispatcher;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

public final class CredentialTask implements Function0 {
    /**
     * 0 selects the pending snapshot; every other value selects the identity branch.
     */
    public final int kind;
    public final BlackBoxStore store;

    public CredentialTask(BlackBoxStore store, int kind) {
        this.kind = kind;
        this.store = store;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    ArrayList snapshot;
                    BlackBoxState state = store.readState();
                    List list = state.pending;
                    // A new list is built, so later changes to state.pending do not change the
                    // returned list.
                    ArrayList maps = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
                    Iterator it = list.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            maps.add(((Credentials) it.next()).toMap());
                        } else {
                            snapshot = maps;
                            break;
                        }
                    }
                    return snapshot;
                default:
                    BlackBoxState state2 = store.readState();
                    String secret = state2.secret;
                    if (secret == null) {
                        // 32 random bytes, URL-safe Base64 without wrapping or padding, giving 43
                        // characters. That is the form readPersistedState requires for a stored
                        // secret.
                        byte[] bytes = new byte[32];
                        new SecureRandom().nextBytes(bytes);

                        String newSecret = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                        state2.secret = newSecret;
                        secret = newSecret;

                        // The secret is saved before the id is derived, so later calls reuse the
                        // same secret and get the same id.
                        store.writeState(state2);
                    }

                    // The id depends only on the secret's SHA-256 digest, so it stays fixed while
                    // the secret does. The digest bytes are joined with no separator, each
                    // formatted by ActionDispatcher(1).
                    byte[] hashBytes = MessageDigest.getInstance("SHA-256")
                            .digest(secret.getBytes(Charsets.UTF_8));
                    String id = ArraysKt.joinToString(hashBytes, "", "", "", -1, "...", new ActionDispatcher(1));
                    // Returns a map with the keys "id" and "secret".
                    return MapsKt.mapOf(new Pair("id", id), new Pair("secret", secret));
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }

    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable th) throws T {
        throw (T) th;
    }
}
