/*
 * Encrypts a result string in one static call: it picks the key bytes, gets the cipher for the
 * given transformation, decides whether and how to pass the IV, then encrypts the UTF-8 text.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a result with the settings from setupConfig.
 * <ul>
 * <li>key: with a salt, the key bytes are derived as PBKDF2WithHmacSHA256(key, salt UTF-8,
 * 65536 iterations, 256 bits); without a salt, the key's UTF-8 bytes are used as they are.</li>
 * <li>algorithm: the secret key's algorithm, e.g. "AES".</li>
 * <li>transformation: the Cipher transformation, e.g. "AES/CBC/PKCS5Padding".</li>
 * <li>iv: its UTF-8 bytes (16 for AES/CBC); not used for ECB or when empty. GCM uses a 128-bit tag.</li>
 * </ul>
 * The ciphertext is returned as standard Base64.
 */
public final class ResultEncryptor {
    static final int ITERATIONS = 65536;
    static final int KEY_BITS = 256;

    private ResultEncryptor() {
    }

    public static String encrypt(String plain, String key, String iv, String salt, String algorithm, String transformation)
            throws GeneralSecurityException {
        byte[] keyBytes;
        // An empty salt counts as no salt, so the key is then used unhashed.
        if (salt != null && !salt.isEmpty()) {
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
            keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } else {
            // Raw key bytes must be a length the algorithm accepts, e.g. 16, 24 or 32 bytes for
            // AES, or init throws InvalidKeyException.
            keyBytes = key.getBytes(StandardCharsets.UTF_8);
        }
        Key secret = new SecretKeySpec(keyBytes, algorithm);
        Cipher cipher = Cipher.getInstance(transformation);
        // ECB takes no IV, so a given IV is dropped for it; the mode checks ignore case.
        if (iv == null || iv.isEmpty() || transformation.toUpperCase().contains("/ECB")) {
            cipher.init(Cipher.ENCRYPT_MODE, secret);
        } else {
            byte[] ivBytes = iv.getBytes(StandardCharsets.UTF_8);
            // GCM gets the IV as its nonce and other modes get it as an IvParameterSpec, so a
            // 16-character ASCII IV gives the 16 bytes AES/CBC needs.
            cipher.init(Cipher.ENCRYPT_MODE, secret, transformation.toUpperCase().contains("/GCM")
                    ? new GCMParameterSpec(128, ivBytes) : new IvParameterSpec(ivBytes));
        }
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }
}
