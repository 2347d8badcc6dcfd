package app.backup;

/**
 * A file sent as one part of a multipart request.
 */
public class FilePart {

    final String fileName;
    final byte[] data;

    public FilePart(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }
}
