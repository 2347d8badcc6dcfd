package app.dravavik.support;

/**
 * Marks a user event. The app only creates it; nothing is recorded or sent.
 */
public class EventTracker {
}
