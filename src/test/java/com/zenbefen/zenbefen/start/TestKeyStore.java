/*
 * Registers a JCA provider named "AndroidKeyStore" with two services, a KeyStore and an AES
 * KeyGenerator, which share the provider's one map of keys. Generating a key with a
 * KeyGenParameterSpec stores it under the spec's alias, where the KeyStore later finds it. Keys
 * set through the store land in the same map. install() replaces any provider of that name, so
 * each install starts with no keys.
 */
package com.zenbefen.zenbefen.start;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for Android's "AndroidKeyStore" JCA provider, which Robolectric does not have: an
 * in-memory key store of secret keys, and an AES key generator that takes a KeyGenParameterSpec
 * and keeps the key it makes under the spec's alias. Encryption itself runs in the JVM's own
 * providers, as it does with the real key store's keys on a device.
 */
public final class TestKeyStore extends Provider {
    /**
     * Shared by every Store and Generator this instance creates. ConcurrentHashMap rejects null
     * keys and values, so a null alias throws NullPointerException.
     */
    private final Map<String, Key> keys = new ConcurrentHashMap<>();

    /** Installs a fresh, empty key store (the app's files are fresh for each run too). */
    public static void install() {
        // Removal must come first: Security.addProvider does nothing and returns -1 when a
        // provider of the same name is already installed, so the old instance and its keys would
        // stay.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new TestKeyStore());
    }

    private TestKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory Android key store for Robolectric");
        // newInstance is overridden because Store and Generator are inner classes, which the
        // default reflective construction cannot build. They must be created through this instance
        // so they share its keys.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    private final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter spec fails here with ClassCastException; only a
            // KeyGenParameterSpec carries the alias the key is stored under.
            this.spec = (KeyGenParameterSpec) params;
            // A null random keeps the default SecureRandom.
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(SecureRandom random) {
            // Without a spec there is no alias to store the key under, so this init is refused.
            throw new IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            // A key size alone carries no alias either, so this init is refused in the same way.
            engineInit(random);
        }

        @Override protected SecretKey engineGenerateKey() {
            // The spec's size is in bits: 256 gives 32 bytes and 128 gives 16. A size of zero or
            // less falls back to 32 bytes, which is a 256-bit key. Generating before any init
            // throws NullPointerException, because spec is still null.
            byte[] bytes = new byte[spec.getKeySize() > 0 ? spec.getKeySize() / 8 : 32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // A new key under an alias that is already present replaces the old one.
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    private final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias yields null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        /**
         * Only bare secret keys are kept, so all certificate queries answer null or false.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        /**
         * Iterating a ConcurrentHashMap key set is weakly consistent and does not throw if keys
         * change meanwhile.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * Keys live only in the map, so load has nothing to read. KeyStore.load(null) simply marks
         * the store as usable.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
