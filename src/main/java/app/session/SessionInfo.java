package app.session;

/**
 * The signed-in user as the service client sees it.
 */
public interface SessionInfo {

    /** The user's email, which is the account's id. */
    String getEmailId();

    /** When the account was created; its first 16 characters seed the local session key. */
    String getCreatedDate();

    /** The service's key for this user, encrypted with the session key. */
    String getToken();
}
