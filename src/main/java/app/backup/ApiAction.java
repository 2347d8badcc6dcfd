/*
 * Lists the request actions of the backup and account service; BackupApi and CryptoBase pass each
 * constant to ActionKeys, and the two CNST_ entries supply the shared header and key tokens.
 */
package app.backup;

/**
 * The actions of the Jotter web service, together with the constant
 * entries used to look up request keys.
 */
public enum ApiAction {
    CNST_KEY_TOKEN,
    CNST_HEADER_TKN,
    LOGIN,
    GET_OTP,
    RESEND_OTP,
    UQ_KEY,
    OTP_N_REGIS,
    GET_BKP_FILE,
    SEND_FORGET_PASS_OTP,
    VALIDATE_FORGET_PASS_OTP,
    RESET_PASSWORD,
    SEND_OTP_TO_REFERENCE_ID,
    GET_REFERENCE_ID_DETAILS,
    VERIFY_OTP_TO_REFERENCE_ID,
    GET_BKP_TOKEN,
    PUT_BKP_FILE,
    DELETE_JTR_IMGS,
    GET_JTR_IMAGES_LIST,
    GET_USER_EXTRA_DETAILS,
    SAVE_FLD_PASS
}
