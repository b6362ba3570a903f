/*
 * Stand-in for the device's AndroidKeyStore JCA provider under Robolectric, which has none (the
 * framework installs it at process start on a device). It keeps the entries in memory for the
 * life of the process: certificate entries (KeyStoreManager, TrustManagerFactory) and key entries,
 * and offers the "AES" KeyGenerator that takes a KeyGenParameterSpec and stores the generated key
 * under its keystore alias (DataStorage). The tests install it before each test
 * (WatchTestSupport.installHost calls install()); the Edge tests start it empty (forgetAll).
 */
package com.siemens.notifier.hoststubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /**
     * One store shared by every KeyStore instance, as on a device.
     */
    private static final Map<String, StoreEntry> ENTRIES = new LinkedHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the AndroidKeyStore");
        putService(new Service(this, "KeyStore", NAME, AndroidKeyStoreSpi.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi.class.getName(), null, null));
    }

    /**
     * Registers the provider once. A provider left by an earlier Robolectric sandbox (another
     * class loader) is replaced.
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed instanceof AndroidKeyStoreProvider) {
            return;
        }
        if (installed != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Forgets every entry, as the store of a new install of the app. */
    public static void forgetAll() {
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
    }

    private static final class StoreEntry {
        final Key key;
        final Certificate[] chain;
        final Certificate certificate;
        final Date created = new Date();

        StoreEntry(Key key, Certificate[] chain, Certificate certificate) {
            this.key = key;
            this.chain = chain;
            this.certificate = certificate;
        }
    }

    public static final class AndroidKeyStoreSpi extends KeyStoreSpi {

        private static StoreEntry get(String alias) {
            synchronized (ENTRIES) {
                return ENTRIES.get(alias);
            }
        }

        private static void put(String alias, StoreEntry entry) {
            synchronized (ENTRIES) {
                ENTRIES.put(alias, entry);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            StoreEntry entry = get(alias);
            return entry != null ? entry.key : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            StoreEntry entry = get(alias);
            return entry != null && entry.chain != null ? entry.chain.clone() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            StoreEntry entry = get(alias);
            if (entry == null) {
                return null;
            }
            if (entry.certificate != null) {
                return entry.certificate;
            }
            return entry.chain != null && entry.chain.length > 0 ? entry.chain[0] : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            StoreEntry entry = get(alias);
            return entry != null ? new Date(entry.created.getTime()) : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (key instanceof PrivateKey && (chain == null || chain.length == 0)) {
                throw new KeyStoreException("A private key needs its certificate chain");
            }
            put(alias, new StoreEntry(key, chain != null ? chain.clone() : null, null));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded key entries are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            if (cert == null) {
                throw new KeyStoreException("No certificate");
            }
            put(alias, new StoreEntry(null, null, cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return get(alias) != null;
        }

        @Override
        public int engineSize() {
            synchronized (ENTRIES) {
                return ENTRIES.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            StoreEntry entry = get(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            StoreEntry entry = get(alias);
            return entry != null && entry.certificate != null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, StoreEntry> e : ENTRIES.entrySet()) {
                    StoreEntry entry = e.getValue();
                    if (cert.equals(entry.certificate)
                            || (entry.chain != null && entry.chain.length > 0 && cert.equals(entry.chain[0]))) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        /**
         * Like the device's store, entries are read without a protection parameter.
         */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            StoreEntry entry = get(alias);
            if (entry == null) {
                return null;
            }
            if (entry.certificate != null) {
                return new KeyStore.TrustedCertificateEntry(entry.certificate);
            }
            if (entry.key instanceof SecretKey) {
                return new KeyStore.SecretKeyEntry((SecretKey) entry.key);
            }
            return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain.clone());
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The AndroidKeyStore is not stored to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("The AndroidKeyStore is loaded with null");
            }
        }
    }

    public static final class AesKeyGeneratorSpi extends KeyGeneratorSpi {

        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialised");
            }
            int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] keyBytes = new byte[keySize / 8];
            random.nextBytes(keyBytes);
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            AndroidKeyStoreSpi.put(spec.getKeystoreAlias(), new StoreEntry(key, null, null));
            return key;
        }
    }
}
