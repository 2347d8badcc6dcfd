package app.richtext;

/**
 * Marks a span that points at something outside the text (an image, a link, a video), which an
 * export has to carry along with the note.
 */
public interface Exportable
{
}
