package app.backup;

/**
 * State of the running app: who is signed in and whether the open note has unsaved changes.
 */
public final class AppSession {

    private static final AppSession INSTANCE = new AppSession();

    /** The signed-in user's email, or "no-user" when nobody is signed in. */
    public static String userId = "no-user";

    /** Set while the open note has changes that are not saved yet. */
    public static boolean unsaved;

    public final String NO_USER = "no-user";

    private AppSession() {
    }

    public static AppSession getInstance() {
        return INSTANCE;
    }
}
