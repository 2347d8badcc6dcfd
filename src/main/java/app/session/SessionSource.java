/*
 * Single lookup for the current SessionInfo; callers must handle the null answer.
 */
package app.session;

/**
 * Hands out the signed-in user, or null when nobody is signed in.
 */
public interface SessionSource {
    SessionInfo getCurrentUser();
}
