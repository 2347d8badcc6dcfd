package app.backup;

/**
 * The key of each service action, as CryptoBase reads it: AES-encrypted under the key host
 * name and Base64-encoded.
 */
final class ActionKeys {

    final String key;

    ActionKeys(ApiAction action) {
        key = encryptedKey(action);
    }

    private static String encryptedKey(ApiAction action) {
        switch (action) {
            case CNST_KEY_TOKEN:
                return "yPCI3KF2yKhuViaQ8K4ftA==";
            case CNST_HEADER_TKN:
                return "PmRVUVprcq7DQgtVQvqX6Q==";
            case LOGIN:
                return "by3u+8DdfWfjq5PYM+ACmw==";
            case GET_OTP:
                return "co9tvLvg07QW2x2S2588fg==";
            case RESEND_OTP:
                return "aTPkq8Xz6bHqPOS7Fg5C/g==";
            case UQ_KEY:
                return "vg9ovOGYLxJi0LYd2edpRsdlvuG2hJbhDowQKnqNjmk=";
            case OTP_N_REGIS:
                return "ha5NocoxgGBdv5jI5y1LOA==";
            case GET_BKP_FILE:
                return "hqPZGE+7v5HIiR23ULbOfQ==";
            case SEND_FORGET_PASS_OTP:
                return "ZgOdAydpf343Hn+m80RrJA==";
            case VALIDATE_FORGET_PASS_OTP:
                return "6Y3AVaKld2ZwyUMOMaCXRQ==";
            case RESET_PASSWORD:
                return "aGVKr34T9EP36Q1a79G5yg==";
            case SEND_OTP_TO_REFERENCE_ID:
                return "TLn9T//lCvKrFswFtgQ4qA==";
            case GET_REFERENCE_ID_DETAILS:
                return "A31/Sgm8QLXJcYHpvUU3mA==";
            case VERIFY_OTP_TO_REFERENCE_ID:
                return "iq1ew0w4uK3ROuEoGB/gWA==";
            case GET_BKP_TOKEN:
                return "IX5EYLoVxM3gQg5y9Duw1A==";
            case PUT_BKP_FILE:
                return "cpaC9fnJm8YV8ipxBwU4UQ==";
            case DELETE_JTR_IMGS:
                return "cs4/GreVDss03xKG+ywAcA==";
            case GET_JTR_IMAGES_LIST:
                return "2l8lwKlmN64x535Rxl+dpg==";
            case GET_USER_EXTRA_DETAILS:
                return "jdS8iw2snnT5nR74IPWEHg==";
            case SAVE_FLD_PASS:
            default:
                return "LuYYYVM+FZIZy/k+2sN73w==";
        }
    }
}
