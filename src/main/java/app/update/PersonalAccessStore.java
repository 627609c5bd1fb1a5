/*
 * Keeps one JSON access record encrypted on disk. writeStoredJson validates the JSON with
 * parseRecord, encrypts it with AES-GCM under a key held in the Android Keystore and writes it
 * atomically; readStoredJson reverses those steps and validates again. Both run under the
 * class-wide lock, so reads and writes from any instance do not interleave. currentUserId builds
 * on readStoredJson and yields the session user id only for a ready, unrevoked session. Within
 * this class, only a write that finds no stored file creates the key, and a read fails if the key
 * is absent.
 */
package app.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public final class PersonalAccessStore {

    /**
     * AtomicFile keeps a ".bak" copy while a write is in progress, which is why the read and write
     * paths check for that file as well.
     */
    public final AtomicFile file;

    /**
     * Bound into every GCM tag, so a record decrypts only with the same package name and the same
     * ":personal-access:v1" suffix; any other value fails the tag check.
     */
    public final byte[] associatedData;

    /**
     * Static, so every instance shares it, and records written through different instances cannot
     * interleave on the same file.
     */
    public static final Object lock;

    public static final ExecutorService executor;

    public static final Handler mainHandler;

    public static final Regex userIdPattern;
    public static final Regex grantPattern;

    static {

        lock = new Object();

        executor = Executors.newSingleThreadExecutor();

        mainHandler = new Handler(Looper.getMainLooper());

        // Exactly 32 lowercase hex digits; uppercase letters are rejected.
        userIdPattern = new Regex("[a-f0-9]{32}");

        // A user id, a dot, a number from 0 to 999999999 with no leading zero, a dot, then exactly
        // 43 characters from letters, digits, "_" and "-".
        grantPattern = new Regex(
                "[a-f0-9]{32}\\.(0|[1-9][0-9]{0,8})\\.[A-Za-z0-9_-]{43}");
    }

    public PersonalAccessStore(@NotNull Context context) {

        this.file = new AtomicFile(
                new File(context.getNoBackupFilesDir(), "bark-personal-access.enc"));

        String rawAad = context.getPackageName() + ":personal-access:v1";
        this.associatedData = rawAad.getBytes(Charsets.UTF_8);
    }

    /**
     * Returns the user id only when a record exists, revoked is false, and the session has ready
     * set to true; in every other case it returns null.
     */
    @Nullable
    public final String currentUserId() {

        String id = null;

        // Any failure to read, decrypt or parse lands in the empty catch, so a damaged record or a
        // missing key yields null instead of an exception.
        try {

            String raw = readStoredJson();

            if (raw != null) {

                JSONObject state = parseRecord(raw);
                JSONObject session = state.optJSONObject("session");
                // getBoolean cannot fail on a record that parseRecord accepted, because that check
                // requires revoked to be a boolean.
                boolean revoked = state.getBoolean("revoked");

                boolean ready;

                if (revoked) {
                    ready = false;
                } else if (session == null) {
                    ready = false;
                } else {
                    ready = session.optBoolean("ready");
                }

                if (ready) {
                    id = session.getString("user_id");
                }
            }

        } catch (Exception ignored) {
        }

        return id;
    }

    @Nullable
    public final String readStoredJson()
            throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            JSONException {

        String r = null;

        synchronized (lock) {

            // AtomicFile.openRead restores from the ".bak" file when it exists, so either file
            // counts as a stored record; with neither, the method returns null without touching
            // the key.
            boolean hasBase = file.getBaseFile().exists();

            boolean hasBackup = new File(file.getBaseFile().getPath() + ".bak").exists();

            if (hasBase || hasBackup) {

                FileInputStream in = file.openRead();

                byte[] record;

                try (FileInputStream _in = in) {

                    long len = in.getChannel().size();

                    // A record is 1 version byte, a 12-byte IV and the ciphertext with a 16-byte
                    // tag, which is 29 bytes plus the plaintext. The smallest valid record is 30
                    // bytes (one plaintext byte), and parseRecord's 16384-byte limit gives at most
                    // 16413, below the 16501 bound.
                    if (30L <= len && len < 16501L) {
                    } else {
                        throw new IllegalStateException("Check failed.");
                    }

                    record = ByteStreamsKt.readBytes(_in);
                }

                // The first byte must be the format version 1 that writeStoredJson puts there.
                if (record[0] != (byte) 1) {
                    throw new IllegalStateException("Check failed.");
                }

                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

                // false here means a missing key throws "Access storage unavailable" and no new
                // key is generated.
                SecretKey resolvedKey = getOrCreateKey(false);

                // Bytes 1 to 12 are the IV, and the tag length of 128 bits must match the one used
                // when encrypting.
                GCMParameterSpec params =
                        new GCMParameterSpec(128, ArraysKt.copyOfRange(record, 1, 13));

                cipher.init(Cipher.DECRYPT_MODE, resolvedKey, params);

                cipher.updateAAD(this.associatedData);

                // The ciphertext and tag start at byte 13; doFinal throws if the tag, the AAD or
                // the key does not match.
                byte[] plaintext = cipher.doFinal(
                        record,
                        13,
                        record.length - 13
                );

                r = new String(plaintext, Charsets.UTF_8);

                // Decrypted text is validated again, so a record that no longer passes parseRecord
                // throws instead of being returned; the parsed object is discarded.
                parseRecord(r);
            }
        }

        return r;
    }

    public final void writeStoredJson(@NotNull String state)
            throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException,
            JSONException {

        synchronized (lock) {

            // Validation comes before any encryption or file access, so a state that fails
            // parseRecord is never written.
            parseRecord(state);

            boolean hasBase = this.file.getBaseFile().exists();

            boolean hasBackup = new File(this.file.getBaseFile().getPath() + ".bak").exists();

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // A new key is only generated when no stored record exists yet.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(!(hasBase || hasBackup)));

            cipher.updateAAD(this.associatedData);

            // The Keystore chooses the IV itself, and the record format reserves exactly 12 bytes
            // for it, the range the read side copies with copyOfRange(record, 1, 13).
            if (cipher.getIV().length != 12) {
                throw new IllegalStateException("Check failed.");
            }

            // The record layout is the version byte, then the IV, then the ciphertext with its
            // tag, matching what readStoredJson parses.
            byte[] prefix = {1};

            byte[] iv = cipher.getIV();

            byte[] prefixed = ArraysKt.plus(prefix, iv);

            byte[] plaintext = state.getBytes(Charsets.UTF_8);

            byte[] ciphertext = cipher.doFinal(plaintext);

            byte[] record = ArraysKt.plus(prefixed, ciphertext);

            FileOutputStream out = null;

            try {

                out = file.startWrite();

                out.write(record);

                // The data is synced to the device before finishWrite commits the new file and
                // removes the backup.
                out.getFD().sync();

                file.finishWrite(out);

            } catch (Exception e) {

                if (out != null) {
                    // failWrite discards the partial file so the previous record stays readable;
                    // if startWrite itself threw, out is null and there is nothing to discard.
                    file.failWrite(out);
                }

                throw e;
            }
        }
    }

    @NotNull
    public static SecretKey getOrCreateKey(boolean create)
            throws IOException,
            InvalidAlgorithmParameterException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException {

        KeyStore store = KeyStore.getInstance("AndroidKeyStore");

        // The AndroidKeyStore provider must be loaded before use, and it takes no stream or
        // password.
        store.load(null);

        String alias = "bark.personal-access.v1";

        Key key = store.getKey(alias, null);

        SecretKey r = null;

        if (key instanceof SecretKey) {
            r = (SecretKey) key;
        }

        if (r != null) {
            return r;
        }

        // Reads call this with create false, so a lost key makes the stored record unreadable
        // instead of silently creating a key that cannot decrypt it.
        if (!create) {
            throw new IllegalStateException("Access storage unavailable");
        }

        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        // Requiring randomized encryption makes the Keystore reject IVs supplied by the caller,
        // which is why writeStoredJson inits without parameters and reads the IV back.
        KeyGenParameterSpec spec =
                new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build();

        generator.init(spec);

        r = generator.generateKey();

        Intrinsics.checkNotNullExpressionValue(r, "generateKey(...)");

        return r;
    }

    @NotNull
    public static JSONObject parseRecord(@NotNull String raw) throws JSONException {

        byte[] raw2 = raw.getBytes(Charsets.UTF_8);

        Intrinsics.checkNotNullExpressionValue(raw2, "getBytes(...)");

        // The limit is on UTF-8 bytes, not characters, so non-ASCII text reaches it sooner.
        if (raw2.length > 16384) {
            throw new IllegalStateException("Check failed.");
        }

        JSONObject root = new JSONObject(raw);

        // getInt throws when schema is missing or not numeric; any value other than 1 is rejected.
        if (root.getInt("schema") != 1) {
            throw new IllegalStateException("Check failed.");
        }

        // revoked must be present and a JSON boolean: get throws when the key is missing, and the
        // string "true" is rejected.
        boolean revoked = root.get("revoked") instanceof Boolean;

        if (revoked) {
        } else {
            throw new IllegalStateException("Check failed.");
        }

        // isNull is true both for a missing session and for JSON null, so either means no session
        // and skips the session checks.
        boolean revoked2 = root.isNull("session");

        if (!revoked2) {

            JSONObject session = root.getJSONObject("session");

            String userId = session.getString("user_id");
            String grant = session.getString("grant");

            boolean ok;

            Intrinsics.checkNotNull(userId);

            boolean userOk;

            if (!PersonalAccessStore.userIdPattern.matches(userId)) {
                userOk = false;
            } else {
                userOk = true;
            }

            if (userOk) {

                Intrinsics.checkNotNull(grant);

                if (!PersonalAccessStore.grantPattern.matches(grant)) {
                    ok = false;
                } else {

                    // The grant must belong to the stored user id.
                    boolean prefix = StringsKt.startsWith(
                            grant,
                            userId + ".",
                            false
                    );

                    ok = prefix;
                }
            } else {
                ok = false;
            }

            if (ok) {

                // ready must be a JSON boolean; a session with valid ids but a missing or
                // non-boolean ready is rejected.
                boolean ready = session.get("ready") instanceof Boolean;

                if (ready) {
                } else {
                    throw new IllegalStateException("Check failed.");
                }

            } else {
                throw new IllegalStateException("Check failed.");
            }
        }

        return root;
    }
}
