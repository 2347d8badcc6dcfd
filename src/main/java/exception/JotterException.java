/*
 * Unchecked, so it passes up through callers without throws clauses.
 */
package exception;

/**
 * An action on notes or folders that could not be done; the message is shown to the user.
 */
public class JotterException extends RuntimeException {
    public JotterException(String message) {
        super(message);
    }
}
