/*
 * Builds the keys and tokens that BackupApi attaches to requests and provides the Base64-wrapped
 * encrypt and decrypt that use them. buildAuthToken and buildHeaderToken both start from
 * actionKey, which decrypts the ActionKeys entry of an action with the same string as keyHost. The
 * auth token then serves as the AES key that encrypts the header token. encrypt and decrypt return
 * an empty string on any failure instead of throwing, so every derived value can come out empty.
 * Code outside the package reaches these methods only through CryptoHelper.
 */
package app.backup;

import android.os.Build;

import org.apache.commons.codec.binary.Base64;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import settings.AppSettings;
import app.session.SessionInfo;

abstract class CryptoBase {

    final String zoneIst = "IST";
    final String zoneUtc = "UTC";
    final String zoneCet = "CET";
    final String zoneGmt = "GMT";

    public final String keyDerivationAlgorithm = "PBKDF2WithHmacSHA256";
    public final String aesAlgorithm = "AES";
    public final String pbkdf2Sha1Algorithm = "PBKDF2withHmacSHA1";
    public final String rsaAlgorithm = "RSA";
    public final String md5Algorithm = "MD5";
    public final String pbeMd5DesAlgorithm = "PBEWithMD5AndDES";
    public final String hmacSha256Algorithm = "HmacSHA256";
    public final String pbkdf2Sha1Bit8Algorithm = "PBKDF2withHmacSHA1And8BIT";
    public final String supportEmail = "help@example.com";
    public final int shortTimeoutMs = 120000;
    public final int longTimeoutMs = 300000;
    public final String recordSeparator = "`~";
    public final String listSeparator = ",";
    public final String keyHost = "host.app.example";
    public final String contactEmail = "staff@example.com";

    private final AppSettings config;

    CryptoBase(AppSettings settings) {
        config = settings;
    }

    /**
     * Hides a clock value: values above 30 move down by ofs, others move up. With ofs from 5 to
     * 19, seconds 45 and ofs 10 give 35 and seconds 12 give 22; every result stays between 5 and
     * 54, so it is never negative.
     */
    private String offsetDigit(int d, int ofs) {
        int rd = (d > 30) ? d - ofs : d + ofs;
        return config.formatTwoDigits(rd);
    }


    final String decrypt(String strToDecrypt, String secret, String algo) {
        String decRes = "";
        try {
            // The bytes of secret are the raw key, so for AES they must number 16, 24 or 32;
            // otherwise init throws and the empty result is returned.
            SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(), algo);
            Cipher cipher = Cipher.getInstance(algo);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // Expects Base64 text, the form encrypt produces.
            byte[] decrypted = cipher.doFinal(Base64.decodeBase64(strToDecrypt.getBytes()));
            decRes = new String(decrypted);

        } catch (Exception ignored) {
        }

        return decRes;
    }

    final String decryptDefault(String strToDecrypt, String secret) {
        return decrypt(strToDecrypt, secret, "AES");
    }

    final String actionKey(ApiAction action) {
        return decrypt(new ActionKeys(action).key, "host.app.example", "AES");
    }

    /**
     * Walks the string backwards, shifting each char by a position-weighted amount, then appends a
     * char that encodes the length. For "A", i = 0 gives (int)(65 × 123 / 7 / 3) = 380, so char 65
     * + 380 − 1 = 444 is written, followed by char 1 + 127 = 128. Sums above 65535 wrap when cast
     * to char.
     */
    final String scramble(String strToScramble) {

        StringBuilder scrambledStr = new StringBuilder();
        int l = strToScramble.length();
        int randomNumberSeed;
        for (int i = l - 1; i >= 0; i--) {
            randomNumberSeed = (int) (strToScramble.charAt(i) * ((i + 1) * (i + 123.0) / 7.0) / 3.0);
            scrambledStr.append((char) (strToScramble.charAt(i) + randomNumberSeed - 1));
        }
        scrambledStr.append((char) (l + 127));
        return scrambledStr.toString();
    }

    final String encrypt(String strToEncrypt, String secret, String algo) {
        String encRes = "";
        try {
            SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(), algo);
            Cipher cipher = Cipher.getInstance(algo);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encrypted = cipher.doFinal(strToEncrypt.getBytes());
            // Output is the Base64 of the ciphertext, the form decrypt expects.
            encRes = new String(Base64.encodeBase64(encrypted));
        } catch (Exception ignored) {
        }

        return encRes;
    }

    final String encryptDefault(String strToEncrypt, String secret) {
        return encrypt(strToEncrypt, secret, "AES");
    }

    /**
     * Builds the header token sent alongside authenticated requests. The
     * token starts with a random four-digit number whose second digit is
     * replaced by a lowercase letter, followed by a filler count (4-8) and a
     * random digit. Then come the encoded UTC time components with that many
     * random lowercase letters inserted, the action key of the request and
     * the constant header token.
     *
     * @param action the action the request is for, used to resolve the
     *               action key embedded in the token
     * @return the composed header token
     */
    final CharSequence buildHeaderToken(ApiAction action) {
        StringBuilder headerToken = new StringBuilder();
        Random random = new Random();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Four digits from 1000 to 9998; the next line replaces index 1 with a letter from 'a' to
        // 'y', so 4521 could become 4x21.
        headerToken.append(random.nextInt(8999) + 1000);
        headerToken.replace(1, 2, (char) (random.nextInt(25) + 97) + "");
        // speedFactor, from 4 to 8, is written as one digit and also sets how many filler letters
        // go into actKey.
        int speedFactor = random.nextInt(5) + 4;
        headerToken.append(speedFactor);
        headerToken.append(random.nextInt(8) + 1);

        StringBuilder actKey = new StringBuilder();
        actKey.append(offsetDigit(calendar.get(Calendar.SECOND), random.nextInt(15) + 5));
        actKey.append(offsetDigit(calendar.get(Calendar.MINUTE), random.nextInt(15) + 5));
        // Calendar.HOUR is the 12-hour field (0 to 11), and Calendar.MONTH counts January as 0.
        actKey.append(config.formatTwoDigits(calendar.get(Calendar.HOUR)));
        actKey.append(offsetDigit(calendar.get(Calendar.SECOND), random.nextInt(15) + 5));
        actKey.append(config.formatThreeDigits(calendar.get(Calendar.MILLISECOND)));
        actKey.append(config.formatTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)));
        actKey.append(config.formatTwoDigits(calendar.get(Calendar.MINUTE)));
        actKey.append(config.formatTwoDigits(calendar.get(Calendar.MONTH)));

        while (speedFactor-- > 0) {
            // nextInt(length − 1) picks 0 to length − 2, so a filler letter is never placed after
            // the last character.
            actKey.insert(random.nextInt(actKey.length() - 1), (char) (random.nextInt(25) + 97) + "");
        }
        headerToken.append(actKey);
        headerToken.append(actionKey(action));
        headerToken.append(decrypt(new ActionKeys(ApiAction.CNST_HEADER_TKN).key, "host.app.example", "AES"));

        return headerToken.toString();
    }

    /**
     * With no session, a fixed string is the key. Otherwise the first 16 chars of the creation
     * date key an AES encryption of the email, the email is appended, and the first 16 chars of
     * the result become the key. A creation date shorter than 16 chars throws
     * StringIndexOutOfBoundsException.
     */
    final String buildSessionKey(SessionInfo sessionInfo) {
        String sessionKey;
        if (sessionInfo == null)
            sessionKey = "help@example.com";
        else {
            String secretKey = sessionInfo.getCreatedDate().substring(0, 16);
            sessionKey = encrypt(sessionInfo.getEmailId(), secretKey, "AES") + sessionInfo.getEmailId();
            sessionKey = sessionKey.substring(0, 16);
        }
        return sessionKey;
    }

    /**
     * Builds the authentication token used as AES key for request data.
     * It is the action key, followed by parts of the colon-separated user
     * info, the constant key token and the encoded API level.
     *
     * @param userId the authenticated user's colon-separated info
     * @param action the action the request is for
     * @return the composed auth token
     */
    final String buildAuthToken(String userId, ApiAction action) {

        String authToken = actionKey(action);
        // Parts 2, 1 and 3 are placed in that order, so "a:b:c:d" gives the action key + "c" + key
        // token + "b" + API level + "d".
        String[] userInfo = userId.split(":");
        authToken = authToken + userInfo[2] + decrypt(new ActionKeys(ApiAction.CNST_KEY_TOKEN).key, "host.app.example", "AES");
        authToken = authToken + userInfo[1];
        authToken = authToken + config.formatTwoDigits(Build.VERSION.SDK_INT);
        authToken = authToken + userInfo[3];

        // For encrypt to use this as an AES key, the total must come to 16, 24 or 32 bytes; any
        // other length makes encryption return an empty string.
        return authToken;
    }
}
