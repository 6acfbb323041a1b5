/*
 * Loads a BKS key store from a stream and indexes its certificates by subject principal. The index
 * answers two questions: whether a certificate's named issuer is in the store and actually signed
 * it, and whether a certificate matches a stored one by subject and public key. Any load or read
 * error during construction surfaces as an AssertionError. The loaded KeyStore stays reachable
 * through a package-visible field.
 */
package app.trust;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

class TrustAnchorStore {
    /**
     * When two aliases share a subject, the one enumerated later replaces the earlier in this map.
     */
    private final HashMap<Principal, X509Certificate> certificatesBySubject;
    final KeyStore keyStore;

    public TrustAnchorStore(InputStream inputStream, String password) {
        KeyStore store = loadKeyStore(inputStream, password);
        // The index and the field come from the same loaded store.
        this.certificatesBySubject = indexCertificates(store);
        this.keyStore = store;
    }

    private KeyStore loadKeyStore(InputStream inputStream, String password) {
        try {
            KeyStore instance = KeyStore.getInstance("BKS");
            InputStream bufferedInputStream = new BufferedInputStream(inputStream);
            try {
                // The password must be non-null because toCharArray is called on it; the finally
                // block closes the buffered wrapper, and with it the caller's stream, even when
                // load fails.
                instance.load(bufferedInputStream, password.toCharArray());
            } finally {
                bufferedInputStream.close();
            }
            return instance;
        } catch (KeyStoreException e) {
            // Checked key store errors become unchecked AssertionErrors, so the constructor
            // declares no exceptions.
            throw new AssertionError(e);
        } catch (NoSuchAlgorithmException e2) {
            throw new AssertionError(e2);
        } catch (CertificateException e3) {
            throw new AssertionError(e3);
        } catch (IOException e4) {
            throw new AssertionError(e4);
        }
    }

    // Maps each certificate in the store by its subject principal
    private HashMap<Principal, X509Certificate> indexCertificates(KeyStore keyStore) {
        try {
            HashMap<Principal, X509Certificate> hashMap = new HashMap<>();
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                // Aliases whose entry yields no certificate are skipped; each entry is cast to
                // X509Certificate.
                X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(aliases.nextElement());
                if (x509Certificate != null) {
                    hashMap.put(x509Certificate.getSubjectX500Principal(), x509Certificate);
                }
            }
            return hashMap;
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
    }

    public X509Certificate findIssuer(X509Certificate x509Certificate) {
        // The lookup uses the issuer name of the given certificate.
        X509Certificate issuer = this.certificatesBySubject.get(x509Certificate.getIssuerX500Principal());
        if (issuer == null) {
            return null;
        }
        // A certificate whose issuer name equals its own subject never reports a stored
        // certificate as its issuer.
        if (issuer.getSubjectX500Principal().equals(x509Certificate.getSubjectX500Principal())) {
            return null;
        }
        try {
            // A name match alone is not enough: the signature must verify against the stored
            // public key, and any verification failure yields null.
            x509Certificate.verify(issuer.getPublicKey());
            return issuer;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public boolean isTrusted(X509Certificate x509Certificate) {
        Certificate trusted = this.certificatesBySubject.get(x509Certificate.getSubjectX500Principal());
        // Matching uses subject and public key, not whole-certificate equality, so a reissued
        // certificate with the same subject and key still counts as trusted.
        return trusted != null && trusted.getPublicKey().equals(x509Certificate.getPublicKey());
    }
}
