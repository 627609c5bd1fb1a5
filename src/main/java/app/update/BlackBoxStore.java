/*
 * Keeps one record (a device secret, a current credential, up to 32 pending credentials, a
 * notifications flag and a cursor) in a single AES-GCM encrypted file in the no-backup directory,
 * with its key in Android Keystore. readState loads the record, or starts empty when no file
 * exists, and moves a current credential of any other build to pending, writing that back at once.
 * writeState serializes, encrypts and atomically replaces the file. The public entry points hold
 * the static LOCK around each read and write so they do not interleave, and turn storage failures
 * into IllegalStateException("Credential storage unavailable").
 */
package app.update;

import app.bridge.HashHelper;
import app.core.VersionCompat;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BlackBoxStore {
    /**
     * Static, so every instance shares it. readState and writeState take no lock themselves;
     * prepare, setNotificationsIfCurrent, getActiveCredential and runLocked hold this lock around
     * them.
     */
    public static final Object LOCK = new Object();

    /**
     * Written only through startWrite and finishWrite, so a failed write leaves the earlier
     * contents in place.
     */
    public final AtomicFile file;
    /**
     * Bound into every encryption and decryption as GCM additional data, so a blob made under
     * another package name fails the tag check in doFinal.
     */
    public final byte[] aad;

    public BlackBoxStore(final Context context) {
        this.file = new AtomicFile(new File(context.getNoBackupFilesDir(), "bark-black-box.enc"));
        this.aad = HashHelper.concat(context.getPackageName(), ":black-box:v1").getBytes(Charsets.UTF_8);
    }

    public BlackBoxState readState() {
        try {
            // With neither the file nor its .bak copy present, the state starts empty and nothing
            // is decrypted, so a missing key is not an error here. A lone .bak still counts as
            // stored state, because AtomicFile.openRead falls back to it.
            final boolean freshInstall = !this.file.getBaseFile().exists()
                    && !new File(HashHelper.concat(this.file.getBaseFile().getPath(), ".bak")).exists();
            final BlackBoxState state = freshInstall ? new BlackBoxState() : readPersistedState();
            final Credentials stored = state.current;
            if (stored != null) {
                // A current credential from any other build moves to pending and resets notifications.
                final Credentials rejected = stored.build.equals("1.6.1+161") ? null : stored;
                if (rejected != null) {
                    addPending(state, rejected);
                    state.current = null;
                    state.notifications = false;
                    state.cursor = 0;
                    // Example: a stored build of "1.6.0+160" lands in pending, current is cleared,
                    // notifications turn off and cursor returns to 0. The result is saved at once
                    // so later reads skip this step. addPending throws if pending already holds 32
                    // other entries. Because reading can write, callers hold LOCK.
                    writeState(state);
                }
            }
            return state;
        } catch (Throwable error) {
            // Rethrows the error unchanged, checked exceptions included; the locked entry points
            // wrap it.
            throw rethrow(error);
        }
    }

    /**
     * Any failed size, version, schema or field check throws IllegalStateException("Check
     * failed."); a wrong key, a different AAD or altered bytes fail in doFinal.
     */
    private BlackBoxState readPersistedState() throws Exception {
        final byte[] raw;
        final FileInputStream input = this.file.openRead();
        try {
            final long size = input.getChannel().size();
            // 30 bytes is the smallest valid blob: 1 version byte, 12 IV bytes, at least 1
            // ciphertext byte and the 16-byte tag. The upper bound admits up to 1048576 bytes, the
            // cap writeState enforces.
            if (!(30 <= size && size < 1048577)) {
                throw new IllegalStateException("Check failed.");
            }
            raw = ByteStreamsKt.readBytes(input);
        } catch (Throwable readError) {
            try {
                throw readError;
            } finally {
                CloseableKt.closeFinally(input, readError);
            }
        }
        // Success path: the stream is closed with no pending error.
        CloseableKt.closeFinally(input, null);
        // Version byte 1 is the only layout writeState produces.
        if (raw[0] != 1) {
            throw new IllegalStateException("Check failed.");
        }

        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag is 128 bits. The IV is bytes 1 to 12 and the ciphertext starts at 13. Passing
        // false means a read never creates a key.
        cipher.init(Cipher.DECRYPT_MODE, obtainKey(false),
                new GCMParameterSpec(128, ArraysKt.copyOfRange(raw, 1, 13)));
        // The AAD must be supplied before doFinal and must equal the bytes used when encrypting.
        cipher.updateAAD(this.aad);
        // doFinal checks the tag over ciphertext and AAD before any plaintext is returned.
        final String json = new String(
                cipher.doFinal(raw, 13, raw.length - 13),
                Charsets.UTF_8
        );

        final JSONObject object = new JSONObject(json);
        // schema is required; getInt throws JSONException when it is missing.
        if (object.getInt("schema") != 1) {
            throw new IllegalStateException("Check failed.");
        }

        final BlackBoxState state = new BlackBoxState();
        // isNull is true for an absent key as well as for JSON null, so secret and current are
        // optional while the later keys are required.
        if (!object.isNull("secret")) {
            final String secret = object.getString("secret");
            // Exactly 43 URL-safe Base64 characters, the form CredentialTask creates.
            final Pattern pattern = Pattern.compile("[A-Za-z0-9_-]{43}");
            if (!pattern.matcher(secret).matches()) {
                throw new IllegalStateException("Check failed.");
            }
            state.secret = secret;
        }
        if (!object.isNull("current")) {
            final JSONObject current = object.getJSONObject("current");
            // parseCredential rejects a token or build that fails the VersionCompat checks.
            final Credentials value = parseCredential(current);
            state.current = value;
        }

        final JSONArray pending = object.getJSONArray("pending");
        // This is the same 32-entry cap that addPending keeps.
        if (pending.length() > 32) {
            throw new IllegalStateException("Check failed.");
        }

        final int pendingLen = pending.length();
        for (int pendingI = 0; pendingI < pendingLen; ++pendingI) {
            final JSONObject element = pending.getJSONObject(pendingI);
            final Credentials value = parseCredential(element);
            state.pending.add(value);
        }

        // getBoolean and getLong throw JSONException when these keys are missing.
        state.notifications = object.getBoolean("notifications");
        final long cursor = object.getLong("cursor");
        if (cursor < 0) {
            throw new IllegalStateException("Check failed.");
        }
        state.cursor = cursor;

        // Invariant: notifications may be on only while a current credential exists. The build
        // migration in readState clears both together.
        if (state.notifications && state.current == null) {
            throw new IllegalStateException("Check failed.");
        }

        return state;
    }

    /**
     * Replaces the whole file with state. It takes no lock, so callers hold LOCK. Blob length = 1
     * + 12 + plaintext + 16, so a 100-byte JSON payload gives 129 bytes.
     */
    public void writeState(final BlackBoxState state) {
        try {
            final JSONObject withCurrent = new JSONObject()
                    .put("schema", 1)
                    .put("secret", state.secret != null ? state.secret : JSONObject.NULL)
                    .put("current", state.current != null ? new JSONObject(state.current.toMap()) : JSONObject.NULL);
            final ArrayList<JSONObject> pendingJson = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(state.pending, 10));
            for (final Credentials credential : state.pending) {
                pendingJson.add(new JSONObject(credential.toMap()));
            }
            // All six keys are written every time, matching what readPersistedState requires or
            // accepts.
            final JSONObject payload = withCurrent
                    .put("pending", new JSONArray(pendingJson))
                    .put("notifications", state.notifications)
                    .put("cursor", state.cursor);

            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The key is created if it is missing. No IV is passed because the key requires
            // randomized encryption, so the provider picks a new IV each time.
            cipher.init(Cipher.ENCRYPT_MODE, obtainKey(true));
            cipher.updateAAD(this.aad);
            // readPersistedState takes the IV from a fixed 12-byte slot, so any other length would
            // make the file unreadable; failing here writes nothing.
            if (cipher.getIV().length != 12) {
                throw new IllegalStateException("Check failed.");
            }

            // Layout: version byte 1, the 12-byte IV, then the ciphertext.
            final byte[] header = ArraysKt.plus(new byte[]{(byte) 1}, cipher.getIV());
            final byte[] encrypted = cipher.doFinal(
                    payload.toString().getBytes(Charsets.UTF_8)
            );
            final byte[] blob = ArraysKt.plus(header, encrypted);
            // This is the same upper bound readPersistedState accepts, so an oversized record is
            // refused before the file is touched.
            if (blob.length > 1048576) {
                throw new IllegalStateException("Check failed.");
            }

            FileOutputStream output = null;
            try {
                output = this.file.startWrite();
                output.write(blob);
                // Forces the bytes to storage before finishWrite commits the new file.
                output.getFD().sync();
                this.file.finishWrite(output);
            } catch (Exception writeError) {
                if (output != null) {
                    // failWrite drops the partial write so the previous contents remain; the error
                    // is then rethrown.
                    this.file.failWrite(output);
                }
                throw writeError;
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Reads the state, possibly migrating it, and changes notifications only if value is sameAs
     * the current credential. Otherwise it returns false and writes nothing.
     */
    public boolean setNotificationsIfCurrent(final Credentials value, final boolean enabled) {
        synchronized (LOCK) {
            try {
                final BlackBoxState state = readState();
                if (!value.sameAs(state.current)) {
                    return false;
                }
                state.notifications = enabled;
                writeState(state);
                return true;
            } catch (Exception storageError) {
                // Any Exception becomes this exception, including checked ones rethrown by
                // readState or writeState. Its cause is not attached.
                throw new IllegalStateException("Credential storage unavailable");
            }
        }
    }

    /**
     * Appends credential in place without writing; the caller saves the state. An entry sameAs
     * credential makes this a no-op, even when the list is full. Example: with 32 distinct
     * entries, a new distinct credential throws and the list stays unchanged.
     */
    public static void addPending(final BlackBoxState state, final Credentials credential) {
        final List<Credentials> pending = state.pending;
        // An empty list skips the stream and counts as no match.
        final boolean containsExisting = pending != null && pending.isEmpty()
                ? false
                : pending.stream().anyMatch(entry -> entry.sameAs(credential));
        if (containsExisting) {
            return;
        }
        if (pending.size() >= 32) {
            throw new IllegalStateException("Check failed.");
        }
        pending.add(credential);
    }

    /**
     * Reads the state once under LOCK, so a current credential of another build is moved to
     * pending before a call works on it. Any storage failure becomes IllegalStateException.
     */
    public void prepare() {
        synchronized (LOCK) {
            try {
                readState();
            } catch (Exception storageError) {
                throw new IllegalStateException("Credential storage unavailable");
            }
        }
    }

    /** The device identity {id, secret}, creating and saving the secret on first use. */
    public Map deviceIdentity() {
        // CredentialTask kind 1 takes its identity branch; runLocked holds LOCK and wraps
        // failures.
        return (Map) runLocked(new CredentialTask(this, 1));
    }

    /**
     * Returns (current credential, cursor) only when a current credential exists and notifications
     * are on, otherwise null. The read may first move an old build's credential to pending, which
     * also turns notifications off.
     */
    public Pair getActiveCredential() {
        synchronized (BlackBoxStore.LOCK) {
            try {
                final BlackBoxState state = readState();
                final Credentials current = state.current;
                final Credentials credential = current != null && state.notifications
                        ? current
                        : null;
                // cursor is boxed as a Long in the pair.
                return credential != null ? new Pair(credential, state.cursor) : null;
            } catch (Exception storageError) {
                throw new IllegalStateException("Credential storage unavailable");
            }
        }
    }

    /**
     * Both keys are required; getString throws JSONException when one is missing.
     */
    public static Credentials parseCredential(final JSONObject object) throws JSONException {
        final String token = object.getString("token");
        final String build = object.getString("build");
        if (VersionCompat.isValidToken(token) && VersionCompat.isValidBuild(build)) {
            return new Credentials(token, build);
        }
        throw new IllegalStateException("Check failed.");
    }

    /**
     * Runs block while holding LOCK and maps any Exception to IllegalStateException; Errors pass
     * through unchanged.
     */
    public static Object runLocked(final Function0 block) {
        synchronized (LOCK) {
            try {
                return block.invoke();
            } catch (Exception storageError) {
                throw new IllegalStateException("Credential storage unavailable");
            }
        }
    }

    /**
     * Returns the stored AES key. When the key is absent, it throws unless create is true, and
     * otherwise generates one limited to GCM, no padding and randomized encryption. Only
     * writeState passes true.
     */
    public static SecretKey obtainKey(final boolean create) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded before use; null means no load parameters.
        keyStore.load(null);
        final Key stored = keyStore.getKey("bark.black-box.v1", null);
        // An entry under the alias that is not a SecretKey is handled as missing.
        final SecretKey existing = stored instanceof SecretKey
                ? (SecretKey) stored
                : null;
        if (existing != null) {
            return existing;
        }
        if (!create) {
            throw new IllegalStateException("Encrypted credential key unavailable");
        }

        final KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(
                new KeyGenParameterSpec.Builder(
                        "bark.black-box.v1",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes("GCM")
                        .setEncryptionPaddings("NoPadding")
                        .setRandomizedEncryptionRequired(true)
                        .build()
        );
        // The key is created inside AndroidKeyStore under the same alias, so later calls find it.
        return generator.generateKey();
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
