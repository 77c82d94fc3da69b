package me.fenmedor.brevent.server;

/**
 * Key material and passphrase for the server, held as static arrays.
 */
public final class ConstantData {

    public static final char[] passphrase = "PASSPHRASE_PLACEHOLDER".toCharArray();

    // RSA public key in adb format
    public static final byte[] payload = new byte[] {
            0
    };

    // PKCS#8 RSA private key
    public static final byte[] keyBlob = new byte[] {
            0
    };
}
