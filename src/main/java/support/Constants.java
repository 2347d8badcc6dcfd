package support;

/**
 * Application constants holder; the app only creates it.
 */
public class Constants {
}
