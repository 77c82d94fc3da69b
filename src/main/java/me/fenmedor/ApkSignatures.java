/*
 * Finds the signer's RSA modulus of an apk by opening it as a verifying jar, reading the first
 * ordinary entry through so its certificates become known, and taking the first RSA public key
 * among them. Every failure (no path, unreadable file, failed verification, unsigned entry,
 * non-RSA key) ends in the fallback value 1, so callers always get a non-null number.
 */
package me.fenmedor;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the RSA modulus of the certificate that signed an apk (its jar signature).
 */
public final class ApkSignatures {

    private ApkSignatures() {

    }

    /**
     * The modulus, or 1 when the apk cannot be read or carries no RSA certificate: modulo 1 every
     * receipt decodes to zero, so none verifies.
     */
    public static BigInteger getModulus(String apkPath) {
        if (apkPath != null) {
            // The second argument turns on signature verification, which is what makes
            // entry.getCertificates return anything after a full read.
            try (JarFile jarFile = new JarFile(apkPath, true)) {
                Enumeration<JarEntry> entries = jarFile.entries();
                byte[] buffer = new byte[8192];
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    // Directories and the META-INF files hold no signer data of their own, so the
                    // first other entry is the one inspected.
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                        continue;
                    }
                    // certificates are known only once the entry was read to its end
                    try (InputStream is = jarFile.getInputStream(entry)) {
                        while (is.read(buffer) != -1) {
                            // read through
                        }
                    }
                    // Null when the entry is unsigned; then nothing is returned here and the loop
                    // ends at the break below.
                    Certificate[] certificates = entry.getCertificates();
                    if (certificates != null) {
                        for (Certificate certificate : certificates) {
                            PublicKey key = certificate.getPublicKey();
                            // Among several signers, the first one with an RSA key decides the
                            // result.
                            if (key instanceof RSAPublicKey) {
                                return ((RSAPublicKey) key).getModulus();
                            }
                        }
                    }
                    // Only one ordinary entry is ever examined: if it yields no RSA key, the
                    // method falls through to 1 without trying further entries.
                    break;
                }
            } catch (IOException | SecurityException e) {
                android.util.Log.w("ApkSignatures", "cannot read signature of " + apkPath, e);
            }
        }
        return BigInteger.ONE;
    }

}
