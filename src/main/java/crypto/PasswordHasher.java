/*
 * hash draws a new 16-byte salt, runs PBKDF2 with HMAC-SHA256 for 10000 rounds into a 32-byte key,
 * and joins both as Base64 around a colon; verify splits that text, derives again with the stored
 * salt and compares the bytes. The stored text is 24 + 1 + 44 = 69 characters.
 */
package crypto;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes passwords with a random salt and PBKDF2; the result reads "salt:hash", both Base64.
 */
public class PasswordHasher {

    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    public String hash(String password) {
        byte[] salt = new byte[16];
        // A new salt each call, so hashing one password twice gives two different strings that
        // verify still accepts.
        new SecureRandom().nextBytes(salt);
        return encode(salt) + ":" + encode(derive(password, salt));
    }

    /** False for a stored value that is not of the form hash gives. */
    public boolean verify(String password, String stored) {
        if (password == null || stored == null) {
            return false;
        }
        // Base64 never contains ':', so a value made by hash splits into exactly two parts.
        String[] parts = stored.split(":");
        if (parts.length != 2) {
            return false;
        }
        try {
            byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
            return MessageDigest.isEqual(derive(password, salt), Base64.decode(parts[1], Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] derive(String password, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            // Any failure here, such as a missing algorithm, reaches the caller of hash or verify
            // as IllegalStateException rather than as false.
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
