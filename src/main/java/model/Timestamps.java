/*
 * Converts between Timestamp and the text stored in tables; the text of a Timestamp parses back to
 * an equal one through valueOf.
 */
package model;

import java.sql.Timestamp;

/**
 * Dates as the tables store them: the text of a {@link Timestamp}, e.g. "2024-05-01 10:15:30.25".
 * Null stays null either way.
 */
final class Timestamps {

    private Timestamps() {
    }

    static String text(Timestamp date) {
        return date == null ? null : date.toString();
    }

    /** Null also for text that is not a timestamp. */
    static Timestamp parse(String date) {
        try {
            // Timestamp.valueOf accepts only the "yyyy-mm-dd hh:mm:ss[.f...]" layout and throws
            // IllegalArgumentException for anything else.
            return date == null ? null : Timestamp.valueOf(date);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
