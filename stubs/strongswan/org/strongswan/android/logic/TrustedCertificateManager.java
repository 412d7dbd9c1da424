/*
 * Stand-in for strongSwan's org.strongswan.android.logic.TrustedCertificateManager.
 * Does: one shared instance; load() reads the trusted CA certificates from the
 * "AndroidCAStore" KeyStore into memory (an empty set if that store is missing or fails);
 * reset() drops what was loaded.
 * Does not: hand the certificates to anyone, watch the store for changes, or read any
 * other KeyStore.
 */
package org.strongswan.android.logic;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class TrustedCertificateManager {
    private static TrustedCertificateManager sInstance;

    private final Map<String, X509Certificate> mCACerts = new HashMap<>();

    private TrustedCertificateManager() {
    }

    public static synchronized TrustedCertificateManager getInstance() {
        if (sInstance == null) {
            sInstance = new TrustedCertificateManager();
        }
        return sInstance;
    }

    public synchronized void load() {
        mCACerts.clear();
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = store.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    mCACerts.put(alias, (X509Certificate) cert);
                }
            }
        } catch (Exception e) {
            // No AndroidCAStore here (or it failed to load): keep the empty set.
            mCACerts.clear();
        }
    }

    public synchronized void reset() {
        mCACerts.clear();
    }
}
