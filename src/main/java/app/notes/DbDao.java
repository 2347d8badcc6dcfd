package app.notes;

/**
 * Common base of the classes that work on the notes database.
 */
public abstract class DbDao {
}
