/*
 * Declares the one clear call that implementers use to end the session and drop the user's data.
 */
package app.session;

/**
 * Ends the local session: signs the user out and removes the user's data.
 */
public interface Clearable {
    void clear();
}
