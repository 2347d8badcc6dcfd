/*
 * Round-trips a NotesBackupClass through EncryptedObjectStore: the object is saved under a
 * passphrase to a file in a temporary directory, then loaded with the same passphrase and checked
 * field by field. A load with another passphrase must throw.
 */
package app.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.dravavik.backup.NotesBackupClass;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EncryptedObjectStoreTest {

    @Test
    public void savedBackupLoadsWithItsKeyAndIsRefusedWithAnother() throws Exception {
        File dir = Files.createTempDirectory("store").toFile();
        Map<String, String> row = new HashMap<>();
        row.put("file_name", "Groceries");
        NotesBackupClass backup = new NotesBackupClass();
        backup.setJsonArrays(Collections.singletonList(Collections.singletonMap("1", row)));

        EncryptedObjectStore.saveObject(backup, "owner-key", dir.getPath(), "jotter1.bkp3");
        // The store writes under the given directory and name, so the path read back joins the two
        // with a slash.
        String path = dir.getPath() + "/jotter1.bkp3";

        NotesBackupClass loaded = (NotesBackupClass) EncryptedObjectStore.loadObject("owner-key", path);
        List<Map<String, Map<String, String>>> rows = loaded.getJsonArrays();
        assertEquals("Groceries", rows.get(0).get("1").get("file_name"));
        // createdTime must match as well, showing the whole object is restored, not only its rows.
        assertEquals(backup.createdTime, loaded.createdTime);

        // Any exception counts, whichever step rejects the wrong passphrase.
        assertThrows(Exception.class, () -> EncryptedObjectStore.loadObject("other-key", path));

        // a passphrase of more than the 16 bytes of an AES-128 key
        EncryptedObjectStore.saveObject(backup, "owner-key-of-twenty", dir.getPath(), "jotter2.bkp3");
        // The passphrase has 19 ASCII characters, and the file saved with it must still load with
        // it.
        assertEquals(backup.createdTime, ((NotesBackupClass) EncryptedObjectStore.loadObject("owner-key-of-twenty",
                dir.getPath() + "/jotter2.bkp3")).createdTime);
    }
}
