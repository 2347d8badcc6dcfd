package app.backup;

/**
 * Identifies this app to the backup service.
 */
public final class AppSecrets {

    private static final AppSecrets INSTANCE = new AppSecrets();

    /** Sent, encrypted, with backup-file requests. */
    public static final String appToken = "JT01-ANDROID";

    private AppSecrets() {
    }

    public static AppSecrets getInstance() {
        return INSTANCE;
    }
}
