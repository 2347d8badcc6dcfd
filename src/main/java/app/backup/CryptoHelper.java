/*
 * Gives other packages access to CryptoBase's package-level key and cipher routines through
 * wrappers that forward each call unchanged, adding no logic. Each instance holds only the
 * AppSettings it was built with, so BackupApi creates a new one wherever it needs a token or a
 * cipher.
 */
package app.backup;

import settings.AppSettings;
import app.session.SessionInfo;

/**
 * Public access to the cryptographic helpers of {@link CryptoBase}.
 */
public final class CryptoHelper extends CryptoBase {

    public CryptoHelper(AppSettings settings) {
        super(settings);
    }

    /** Decrypts with an explicit algorithm. */
    public String decryptWithAlgorithm(String str, String key, String algo) {
        // Returns an empty string on any failure, which fetchBackupToken checks for.
        return decrypt(str, key, algo);
    }

    /**
     * Decrypts the value using AES.
     */
    public String decryptAesKey(String str, String key) {
        return decryptDefault(str, key);
    }

    public String actionKeyFor(ApiAction action) {
        return actionKey(action);
    }

    /** Scrambles the text. */
    public String scrambleText(String str) {
        return scramble(str);
    }

    /** Encrypts with an explicit algorithm. */
    public String encryptWith(String str, String key, String algo) {
        return encrypt(str, key, algo);
    }

    /** Encrypts with AES. */
    public String encryptAesDefault(String str, String key) {
        return encryptDefault(str, key);
    }

    /** Builds the header token of a request. */
    CharSequence headerToken(ApiAction action) {
        // Stays package-level, so only classes in this package can build header tokens.
        return buildHeaderToken(action);
    }

    /** Builds the local session key used for backup-file requests. */
    public String sessionKey(SessionInfo sessionInfo) {
        return buildSessionKey(sessionInfo);
    }

    /** Builds the AES key of a request. */
    public String authToken(String userId, ApiAction action) {
        return buildAuthToken(userId, action);
    }
}
